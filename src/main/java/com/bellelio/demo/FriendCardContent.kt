/*
 * Wraps one friend as card content that fills the available width and forwards both the click and
 * long-click handlers it receives.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class FriendCardContent(
    private val friend: Companion
) : @Composable (() -> Unit, () -> Unit) -> Unit {
    @Composable
    override fun invoke(onClick: () -> Unit, onLongClick: () -> Unit) {
        FriendCard(friend, Modifier.fillMaxWidth(), onClick, onLongClick)
    }
}
