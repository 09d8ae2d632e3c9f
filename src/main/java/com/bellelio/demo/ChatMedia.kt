/*
 * Shows a chat attachment as a fixed-height rounded preview, choosing a photo or GIF path by
 * attachment kind. Each path decodes on Dispatchers.IO inside a LaunchedEffect keyed on the
 * attachment and content resolver, and keeps the result in remembered state that resets when the
 * attachment changes. Until a decode finishes, or if it throws or yields null, a text placeholder
 * shows a loading or unavailable message. On API 28 and later, GIFs decode to an ImageDecoder
 * drawable hosted in an ImageView; older versions draw a Movie frame by frame in a custom View.
 */
package com.bellelio.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Passed to photo decoding and to the API 28+ GIF sample size; the legacy Movie path decodes at
 * full size and never uses it.
 */
private const val PreviewPixels = 640

@Composable
internal fun AttachmentPreview(attachment: ChatAttachment) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(164.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Night),
        contentAlignment = Alignment.Center
    ) {
        when (attachment.kind) {
            AttachmentKind.Photo -> PhotoPreview(attachment)
            AttachmentKind.Gif -> GifPreview(attachment)
        }
        // Drawn after the preview, so the badge sits on top of it at the bottom-start corner.
        if (attachment.kind == AttachmentKind.Gif) {
            Box(Modifier.align(Alignment.BottomStart).padding(6.dp)) {
                Pill("GIF", Ink, Night.copy(alpha = 0.8f))
            }
        }
    }
}

@Composable
internal fun PhotoPreview(attachment: ChatAttachment) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // Keyed on the attachment, so a new attachment starts from null and shows the loading text
    // rather than the previous image.
    var bitmap by remember(attachment) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(attachment) { mutableStateOf(false) }
    LaunchedEffect(attachment, resolver) {
        bitmap = withContext(Dispatchers.IO) {
            // runCatching turns any decode exception into null, which the next step reports as a
            // failure.
            runCatching { decodePhoto(resolver, attachment.uri, PreviewPixels) }.getOrNull()
        }
        // Set only after the decode returns, so the placeholder reads as loading until then.
        failed = bitmap == null
    }
    val loaded = bitmap
    if (loaded == null) {
        MediaPlaceholder(attachment.kind, failed)
    } else {
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = "Attached photo",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun GifPreview(attachment: ChatAttachment) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    var failed by remember(attachment) { mutableStateOf(false) }
    // ImageDecoder needs API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        var drawable by remember(attachment) { mutableStateOf<Drawable?>(null) }
        LaunchedEffect(attachment, resolver) {
            drawable = withContext(Dispatchers.IO) {
                runCatching {
                    // The sample size from mediaSampleSize divides the decoded width and height,
                    // keeping the preview drawable smaller than the source.
                    ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(resolver, attachment.uri)
                    ) { decoder, info, _ ->
                        decoder.setTargetSampleSize(
                            mediaSampleSize(info.size.width, info.size.height, PreviewPixels)
                        )
                    }
                }.getOrNull()
            }
            failed = drawable == null
        }
        val loaded = drawable
        if (loaded == null) {
            MediaPlaceholder(attachment.kind, failed)
        } else {
            AndroidView(
                factory = { viewContext ->
                    ImageView(viewContext).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "Animated GIF"
                    }
                },
                update = { imageView ->
                    if (imageView.drawable !== loaded) {
                        (imageView.drawable as? Animatable)?.stop()
                        // The identity check keeps recomposition from restarting the animation;
                        // the old drawable is stopped before it is replaced so it no longer
                        // animates.
                        imageView.setImageDrawable(loaded)
                        (loaded as? Animatable)?.start()
                    }
                },
                onRelease = { imageView -> (imageView.drawable as? Animatable)?.stop() },
                modifier = Modifier.fillMaxSize()
            )
        }
    } else {
        LegacyGifPreview(attachment)
    }
}

@Suppress("DEPRECATION")
@Composable
private fun LegacyGifPreview(attachment: ChatAttachment) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    var movie by remember(attachment) { mutableStateOf<Movie?>(null) }
    var failed by remember(attachment) { mutableStateOf(false) }
    LaunchedEffect(attachment, resolver) {
        movie = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream makes the movie null and marks the preview failed; use closes the
                // stream once decoding ends.
                resolver.openInputStream(attachment.uri)?.use(Movie::decodeStream)
            }.getOrNull()
        }
        failed = movie == null
    }
    val loaded = movie
    if (loaded == null) {
        MediaPlaceholder(attachment.kind, failed)
    } else {
        AndroidView(
            factory = { viewContext ->
                object : View(viewContext) {
                    // Playback position is measured from when this view is created.
                    private val started = SystemClock.uptimeMillis()

                    override fun onDraw(canvas: Canvas) {
                        // A zero-size movie would make the scale below divide by zero, so nothing
                        // is drawn.
                        if (loaded.width() <= 0 || loaded.height() <= 0) return
                        // Fit-center scale: a 200x100 movie in a 400x164 view gives min(2.0, 1.64)
                        // = 1.64, drawn at 328x164 and offset by (36, 0).
                        val scale = min(
                            width.toFloat() / loaded.width(),
                            height.toFloat() / loaded.height()
                        )
                        val elapsed = SystemClock.uptimeMillis() - started
                        // The modulo loops playback, e.g. duration 1000 and elapsed 2500 gives
                        // 500; coerceAtLeast(1) avoids modulo by zero when duration is 0, which
                        // always shows time 0.
                        loaded.setTime((elapsed % loaded.duration().coerceAtLeast(1)).toInt())
                        canvas.save()
                        val scaledWidth = loaded.width() * scale
                        val scaledHeight = loaded.height() * scale
                        canvas.translate(
                            (width - scaledWidth) / 2,
                            (height - scaledHeight) / 2
                        )
                        canvas.scale(scale, scale)
                        loaded.draw(canvas, 0f, 0f)
                        canvas.restore()
                        // Schedules the next frame, so the view keeps redrawing while it is shown.
                        postInvalidateOnAnimation()
                    }
                }.apply {
                    contentDescription = "Animated GIF"
                    // Draws into a software layer, giving Movie a software-backed canvas.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun MediaPlaceholder(kind: AttachmentKind, failed: Boolean) {
    // The label is lowercased only inside the loading text.
    Text(
        if (failed) "${kind.label} unavailable" else "Loading ${kind.label.lowercase()}…",
        color = Muted
    )
}
