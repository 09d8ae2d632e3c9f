/*
 * Draws the row at an index as a notification card built from that row's chat preview.
 */
package com.bellelio.demo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class ItemContent(
    private val items: List<Any>,
    private val model: DemoModel,
    private val onChat: (Companion) -> Unit,
    private val nowState: State<Long>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so every index passed here must hold a ChatPreview or a
        // ClassCastException is thrown.
        val chat = items[index] as ChatPreview
        NotificationCard(
            model = model,
            bot = chat.companion,
            onOpen = OpenChatAction(onChat, chat),
            content = RecentChatContent(chat, model, nowState)
        )
    }
}
