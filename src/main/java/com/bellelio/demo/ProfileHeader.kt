/*
 * Shows a profile header with an avatar, a display name and a greeting that depends on the time of
 * day. It also provides a dialog for editing the name and photo, and the image decoding the avatar
 * relies on. The header checks the greeting once a minute. The dialog keeps unsaved edits in
 * saveable state and passes them to the model's updateProfile when Save is pressed. ProfileAvatar
 * decodes off the main thread through decodePhoto, which uses mediaSampleSize to shrink large
 * images by a power of two.
 */
package com.bellelio.demo

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalTime
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes an hour from 0 to 23. Hours 23 and 0 to 4 fall to the else branch, and hour 19 picks the
 * third greeting.
 */
private fun greetingAt(hour: Int): String =
    when (hour) {
        in 5..11 -> "Good morning! What’s on your mind today?"
        in 12..16 -> "Taking a break? Let’s catch up."
        in 17..19 -> "How did your day go? Come tell me."
        in 20..22 -> "Ready to unwind? Let’s chat."
        else -> "Still up? Let’s talk for a bit."
    }

@Composable
internal fun ProfileHeader(model: DemoModel, modifier: Modifier = Modifier) {
    // The first greeting is computed before the loop runs, so the first frame already has text.
    // The loop is cancelled when the header leaves composition.
    val greeting by produceState(greetingAt(LocalTime.now().hour)) {
        while (true) {
            // At 10:15:42.300 the wait below is 60000 − 42000 − 300 = 17700 ms, so an hour change
            // appears right at the minute boundary.
            val now = LocalTime.now()
            value = greetingAt(now.hour)
            // Wake up again at the start of the next minute.
            delay(60_000L - now.second * 1_000L - now.nano / 1_000_000L)
        }
    }
    Row(
        modifier.padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(model.profilePhoto, Modifier.size(45.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank or whitespace-only name shows as "Guest". Limiting the name to one
            // ellipsized line keeps a long name from wrapping into the greeting.
            Text(
                model.profileName.ifBlank { "Guest" },
                color = Ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                greeting,
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
internal fun EditProfileDialog(model: DemoModel, onDismiss: () -> Unit) {
    // The edit fields use rememberSaveable, so unsaved edits survive activity recreation.
    var name by rememberSaveable { mutableStateOf(model.profileName) }
    var selectedPhoto by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Marks whether the user touched the photo at all. With this flag set, a null selectedPhoto
    // means removal. Without it, null means keep the current photo, as the preview line below
    // shows.
    var photoEdited by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // This uses plain remember, so a recreated dialog always starts with its controls enabled.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val preview = if (photoEdited) selectedPhoto else model.profilePhoto
    // OpenDocument gives null when the user backs out, and that leaves the previous choice
    // untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            selectedPhoto = uri
            photoEdited = true
            error = null
        }
    }
    // Outside taps and the back gesture are ignored while a save is running.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // updateProfile returns an error message, or null on success. The dialog
                        // closes only in the null case.
                        try {
                            error = model.updateProfile(name, selectedPhoto, photoEdited)
                            if (error == null) onDismiss()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Only a BotApiError with a non-null message reaches the user. Every
                            // other failure gets the generic text.
                            error = (e as? BotApiError)?.message ?: "Couldn’t save your profile. Try again."
                        } finally {
                            // Runs on success, error and cancellation alike, so the buttons are
                            // enabled again.
                            saving = false
                        }
                    }
                },
                enabled = !saving,
            ) { Text(if (saving) "Saving…" else "Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Close") } },
        title = { Text("Edit profile") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProfileAvatar(preview, Modifier.size(54.dp))
                    TextButton(
                        onClick = { picker.launch(arrayOf("image/*")) },
                        enabled = !saving,
                    ) { Text(if (preview == null) "Choose photo" else "Change photo") }
                }
                // The Remove button appears only while some photo is shown, whether it is the
                // stored one or a new pick.
                if (preview != null) {
                    TextButton(
                        onClick = {
                            selectedPhoto = null
                            photoEdited = true
                            error = null
                        },
                        enabled = !saving,
                    ) { Text("Remove photo") }
                }
                OutlinedTextField(
                    name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Display name") },
                    enabled = !saving,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
internal fun ProfileAvatar(photo: Uri?, modifier: Modifier) {
    val resolver = LocalContext.current.contentResolver
    // Keyed on photo, so a new photo resets the bitmap to null and the placeholder shows until
    // decoding finishes.
    var bitmap by remember(photo, resolver) { mutableStateOf<Bitmap?>(null) }
    // A change of key cancels any unfinished decode. A null photo leaves the bitmap null.
    LaunchedEffect(photo, resolver) {
        if (photo != null) {
            bitmap = withContext(Dispatchers.IO) {
                // Any decoding failure becomes null, which shows the placeholder instead of
                // crashing.
                runCatching { decodePhoto(resolver, photo, 180) }.getOrNull()
            }
        }
    }
    val image = bitmap
    Box(
        modifier
            .clip(CircleShape)
            .background(PanelHigh),
        contentAlignment = Alignment.Center,
    ) {
        if (image == null) {
            Symbol(Glyph.User, Peach, 23)
        } else {
            // Crop fills the whole circle and trims whatever overflows the shorter side.
            Image(
                image.asImageBitmap(),
                contentDescription = "Profile photo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Decodes near targetPixels on the longer side. The software flag is honoured only on the API 28+
 * path.
 */
internal fun decodePhoto(resolver: ContentResolver, photo: Uri, targetPixels: Int, software: Boolean = false): Bitmap? =
    if (Build.VERSION.SDK_INT >= 28) {
        // File URIs are opened directly by path. Every other scheme goes through the
        // ContentResolver.
        val source = if (photo.scheme == "file") {
            ImageDecoder.createSource(File(requireNotNull(photo.path)))
        } else {
            ImageDecoder.createSource(resolver, photo)
        }
        // The sample size is chosen in the header callback, before any pixels are decoded.
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.setTargetSampleSize(mediaSampleSize(info.size.width, info.size.height, targetPixels))
            if (software) decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // Read the dimensions first, then decode with a matching sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight. It consumes the stream, so the second
        // decode opens a fresh one.
        resolver.openInputStream(photo)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inSampleSize = mediaSampleSize(bounds.outWidth, bounds.outHeight, targetPixels)
        }
        // Returns null if the stream cannot be opened or decoding fails.
        resolver.openInputStream(photo)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

/**
 * Integer division, rounded down to a power of two. For 4000×3000 at 180, 4000/180 = 22 and
 * highestOneBit(22) = 16, giving 250×188, which stays at or above the target. Images smaller than
 * the target give 0, which is coerced to 1, so they are not downsampled.
 */
internal fun mediaSampleSize(width: Int, height: Int, targetPixels: Int): Int =
    Integer.highestOneBit((max(width, height) / targetPixels).coerceAtLeast(1))
