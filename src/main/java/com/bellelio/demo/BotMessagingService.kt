/*
 * Turns Firebase push messages into bot-reply notifications. Only payloads of kind bot_reply that
 * carry uid, botId and requestId are shown, and all others are silently dropped. A missing name,
 * text or portrait falls back to the app name, a generic line or an empty string, and a missing or
 * non-numeric revision becomes 0.
 */
package com.bellelio.demo

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

class BotMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] != "bot_reply") return
        val uid = message.data["uid"] ?: return
        val botId = message.data["botId"] ?: return
        val requestId = message.data["requestId"] ?: return
        val preview = BotNotifications.Preview(
            name = message.data["botName"] ?: getString(R.string.app_name),
            message = message.data["message"] ?: "You have a new message",
            portrait = message.data["portrait"].orEmpty(),
            revision = message.data["portraitRevision"]?.toIntOrNull() ?: 0
        )
        // runBlocking keeps onMessageReceived from returning until the suspending show call has
        // finished.
        runBlocking {
            BotNotifications.show(this@BotMessagingService, uid, botId, requestId, preview)
        }
    }
}
