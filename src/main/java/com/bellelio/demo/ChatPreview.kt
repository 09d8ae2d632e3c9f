package com.bellelio.demo

/** Chat preview row: a companion paired with their reply, if any. */
data class ChatPreview(val companion: Companion, val reply: Message?)
