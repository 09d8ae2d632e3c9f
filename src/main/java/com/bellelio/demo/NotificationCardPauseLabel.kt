package com.bellelio.demo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NotificationCardPauseLabel(private val bot: Companion) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The label reads checkinsPaused on each composition, so it names the action that reverses
        // the current check-in state.
        Text(if (bot.checkinsPaused) "Resume check-ins" else "Pause check-ins")
    }
}
