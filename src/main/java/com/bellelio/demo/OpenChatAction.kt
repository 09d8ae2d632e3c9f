/*
 * When invoked, passes the stored preview's companion to the onChat callback.
 */
package com.bellelio.demo

internal class OpenChatAction(
    private val onChat: (Companion) -> Unit,
    private val chat: ChatPreview
) : () -> Unit {
    override fun invoke() = onChat(chat.companion)
}
