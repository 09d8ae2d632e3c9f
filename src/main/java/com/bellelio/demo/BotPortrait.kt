package com.bellelio.demo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight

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
    else Box(modifier.background(panelHigh), contentAlignment = Alignment.Center) {
        // An empty name gives an empty placeholder.
        Text(companion.name.take(1), color = peach, fontWeight = FontWeight.Bold)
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
