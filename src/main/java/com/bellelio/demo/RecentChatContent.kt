/*
 * Builds a recent-chat card, reading the time from nowState and the companion's unread count from
 * the model each time it composes.
 */
package com.bellelio.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RecentChatContent(
    private val chat: ChatPreview,
    private val model: DemoModel,
    private val nowState: State<Long>
) : @Composable (() -> Unit, () -> Unit) -> Unit {
    @Composable
    override fun invoke(onClick: () -> Unit, onLongClick: () -> Unit) =
        RecentChatCard(chat, nowState.value, model.unreadCount(chat.companion.id), onClick, onLongClick)
}
