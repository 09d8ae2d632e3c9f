package com.bellelio.demo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NotificationCardMuteLabel(private val bot: Companion) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The label reads notificationsMuted on each composition, so it shows the action that
        // would flip the current state.
        Text(if (bot.notificationsMuted) "Unmute" else "Mute")
    }
}
