/*
 * Reads a URI's MIME type from the resolver on the IO dispatcher; any thrown failure yields null.
 */
package com.bellelio.demo

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chatMimeType(resolver: ContentResolver, uri: Uri): String? =
    withContext(Dispatchers.IO) { runCatching { resolver.getType(uri) }.getOrNull() }
