package com.bellelio.demo

/**
 * In typingDelay, a set visibleAt wins over sentAt and is capped at 3,000 ms: a deadline 5,000 ms
 * ahead waits 3,000.
 */
data class Message(
    val text: String,
    val fromUser: Boolean,
    // Display label for when the message was sent.
    val time: String = "",
    // Unix milliseconds; zero when unknown.
    val sentAt: Long = 0L,
    val attachment: ChatAttachment? = null,
    // Local rendering identity.
    val id: String = "",
    // Delivery state of a user message; null when not tracked.
    val delivery: Delivery? = null,
    // The local typing placeholder is not yet assistant-authored content.
    val generating: Boolean = false,
    // A failed assistant placeholder can re-request the same turn.
    val retryable: Boolean = false,
    // Local reveal deadline for a freshly arriving assistant reply.
    val visibleAt: Long = 0L,
    // Id of the user message this reply refers to.
    val replyTo: String = "",
    // Locally saved display asset for an uploaded photo.
    val photoPath: String? = null,
    val turn: Long = 0L
) {
    // Remaining typing-indicator delay in milliseconds before the message is shown.
    fun typingDelay(now: Long = System.currentTimeMillis()): Long = if (visibleAt > 0L) {
        (visibleAt - now).coerceIn(0L, 3_000L)
    } else {
        // Positive only when sentAt lies ahead of now; an unknown sentAt of zero gives no delay.
        val earlier = sentAt - now
        // Only assistant messages up to 1,450 ms ahead wait: 800 ms ahead waits 800, 2,000 ms
        // ahead waits 0.
        if (!fromUser && earlier in 1L..ReplyDelayMillis) earlier else 0L
    }
}
