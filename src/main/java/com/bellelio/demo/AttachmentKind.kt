/*
 * Lists attachment kinds, each pairing a display label with a MIME type filter.
 */
package com.bellelio.demo

enum class AttachmentKind(val label: String, val mimeType: String) {
    Photo("Photo", "image/*"),
    Gif("GIF", "image/gif")
}
