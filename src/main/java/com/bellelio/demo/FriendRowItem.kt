/*
 * Draws one row of a lazy list, where each list item is itself a list of companions shown side by
 * side as equal-width notification cards. An instance is passed as composable item content, and
 * the list supplies the scope and the index. Tapping a card passes that companion to onChat.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FriendRowItem(
    private val items: List<List<Companion>>,
    private val model: DemoModel,
    private val onChat: (Companion) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or this lookup throws.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every card has weight 1f, so cards share the width evenly after the 12dp gaps. For
            // example, two cards on a 300dp row get 144dp each.
            for (bot in row) {
                NotificationCard(
                    model = model,
                    bot = bot,
                    modifier = Modifier.weight(1f),
                    onOpen = {
                        onChat(bot)
                    },
                    { _, _ -> },
                )
            }
            // Keeps a lone card at half width
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
