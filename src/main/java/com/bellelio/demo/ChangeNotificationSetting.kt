/*
 * Sends one notification setting for a bot to the server and applies the returned muted and paused
 * flags to the model. Every model write first checks that uid still matches the account, so a
 * reply arriving after a user switch changes nothing.
 */
package com.bellelio.demo

import android.app.Application
import android.widget.Toast

import com.google.firebase.auth.FirebaseUser

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun DemoModel.changeNotificationSetting(
    account: FirebaseUser,
    bot: String,
    setting: String,
    enabled: Boolean,
) {
    try {
        val response = BotApi.request(account, "chats/$bot/notifications", JSONObject().put(setting, enabled))
        if (uid != account.uid) return
        val muted = response.getBoolean("muted")
        val paused = response.getBoolean("paused")
        // Both bots and remoteChats hold the companion, so the updated copy goes into each.
        bots = bots.map { if (it.id == bot) it.copy(notificationsMuted = muted, checkinsPaused = paused) else it }
        val updatedBot = bots.firstOrNull { it.id == bot }
        if (updatedBot != null) remoteChats = remoteChats.map {
            if (it.companion.id == bot) it.copy(companion = updatedBot) else it
        }
        rememberMute(account.uid, bot, muted)
        if (muted) BotNotifications.clear(getApplication<Application>(), account.uid, bot)
        // Only a pause change shows a toast, and mute changes are silent.
        if (setting == "paused" && updatedBot != null) {
            val message = if (paused) {
                "${updatedBot.name} will pause follow ups and checkins"
            } else {
                "${updatedBot.name} will resume followups and checkins"
            }
            Toast.makeText(getApplication<Application>(), message, Toast.LENGTH_SHORT).show()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (uid == account.uid) notificationError = "Couldn’t update notifications. Try again."
    } finally {
        // Runs on success and failure alike, ending the bot's updating mark for the current user.
        if (uid == account.uid) updatingNotifications.remove(bot)
    }
}
