package com.bellelio.demo

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One bot portrait. A companion with a bundled resource draws that; otherwise
 * its portrait URL is loaded, with the name's first letter shown until then.
 */
@Composable
fun Portrait(companion: Companion, modifier: Modifier, alignment: Alignment = Alignment.Center, scale: ContentScale = ContentScale.Crop, contentDescription: String? = null) {
    // Resource id 0 means no bundled art.
    if (companion.portrait != 0) {
        Image(painterResource(companion.portrait), contentDescription, modifier, alignment = alignment, contentScale = scale)
        return
    }
    val image = rememberBotImage(companion.portraitUrl, companion.portraitRevision)
    if (image != null) Image(image, contentDescription, modifier, alignment = alignment, contentScale = scale)
    else Box(modifier.background(PanelHigh), contentAlignment = Alignment.Center) {
        // An empty name gives an empty placeholder.
        Text(companion.name.take(1), color = Peach, fontWeight = FontWeight.Bold)
    }
}

/**
 * Resolve a portrait to an [ImageBitmap] through [PortraitCache]; null while
 * loading or when the source is blank.
 */
@Composable
fun rememberBotImage(source: String, revision: Int = 0): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    // Keyed on revision as well as source, so bumping the revision reloads the same URL.
    return produceState<ImageBitmap?>(initialValue = null, source, revision) {
        // Clear the old image first so a changed source or revision shows the letter placeholder,
        // not the previous portrait, while loading.
        value = null
        // A blank source leaves null, keeping the placeholder.
        if (source.isNotBlank()) value = PortraitCache.load(context, source, revision)
    }.value
}

/**
 * Portraits fetched from the server and kept in the cache folder, one file per source and
 * revision, so a new revision downloads again and an unchanged one never does.
 */
object PortraitCache {
    suspend fun load(context: Context, source: String, revision: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        val folder = File(context.cacheDir, "portraits")
        // A name-based UUID of the source, so each portrait always maps to the same file prefix.
        val name = UUID.nameUUIDFromBytes(source.toByteArray()).toString()
        val file = File(folder, "$name-$revision")
        // Any failure gives null, which keeps the letter placeholder.
        runCatching {
            if (!file.isFile) {
                folder.mkdirs()
                // A path is resolved against the server origin; a full URL is used as given.
                val url = URI.create("${BuildConfig.BOT_API_URL}/").resolve(source).toURL()
                val connection = url.openConnection() as HttpURLConnection
                val temporary = File.createTempFile("portrait-", ".tmp", folder)
                try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 12_000
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Couldn’t load the portrait.")
                    connection.inputStream.use { input -> temporary.outputStream().use { input.copyTo(it) } }
                    // The final name only appears once every byte is written.
                    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    temporary.delete()
                    connection.disconnect()
                }
                // Older revisions of the same portrait are never shown again.
                folder.listFiles { other -> other.name.startsWith("$name-") && other != file }?.forEach(File::delete)
            }
            // A file that doesn't decode is dropped, so the next load fetches it again.
            BitmapFactory.decodeFile(file.path)?.asImageBitmap() ?: run { file.delete(); null }
        }.getOrNull()
    }
}
