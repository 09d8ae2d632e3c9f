package com.bellelio.demo

import android.net.Uri

/** A file attached to a chat, with its kind. */
data class ChatAttachment(val uri: Uri, val kind: AttachmentKind)
