/*
 * Shows the companion screen and connects it to the shared navigation state. Opening a companion
 * selects its chat, and viewing the subscription opens the wallet with the reason "Subscription".
 */
package com.bellelio.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

internal class FeloChatAppContent(
    private val model: DemoModel,
    private val walletReason: MutableState<String>,
    private val drafts: SaveableStateHolder,
    private val viewingBotProfile: MutableState<Boolean>,
    private val chatId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Clearing the companion's saved draft state and hiding the bot profile before setting
        // chatId means the chat opens fresh, keyed by the same id.
        CompanionScreen(
            model = model,
            onOpen = { companion ->
                drafts.removeState(companion.id)
                viewingBotProfile.value = false
                chatId.value = companion.id
            },
            onViewSubscription = { walletReason.value = "Subscription" },
        )
    }
}
