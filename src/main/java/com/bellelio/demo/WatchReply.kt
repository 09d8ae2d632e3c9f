package com.bellelio.demo

import android.app.Application
import com.google.firebase.auth.FirebaseUser
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Reloads the chat until replies to the request arrive or the request stops generating.
// Shows a notification once when push isn't registered.
internal suspend fun DemoModel.watchReply(
    account: FirebaseUser,
    bot: String,
    turn: Long?,
    notified: Ref.BooleanRef,
    request: String
) {
    // Stop if another account signed in; this is checked again before every reload.
    if (uid != account.uid) return
    delay(700L)
    loadChat(account, bot, expectedTurn = turn)
    while (true) {
        val messages = transcripts[bot].orEmpty()
        // Only replies to this request count, not other messages in the chat.
        val replies = messages.filter { it.replyTo == request }
        if (replies.isNotEmpty()) {
            val botInfo = bots.firstOrNull { it.id == bot }
            // notified is shared with the caller, so one request notifies at most once.
            if (!notified.element && !pushRegistered && botInfo != null) {
                BotNotifications.show(
                    getApplication<Application>(),
                    account.uid,
                    bot,
                    request,
                    BotNotifications.Preview(
                        botInfo.name,
                        replies.joinToString("\n") { if (it.photoPath != null) "Photo" else it.text },
                        botInfo.portraitUrl,
                        botInfo.portraitRevision
                    )
                )
            }
            // Set even when nothing was shown, so later replies in this watch never notify.
            notified.element = true
            // Keep polling only while the last reply still has a typing delay.
            if (replies.last().typingDelay() == 0L) return
        } else if (messages.firstOrNull { it.id == request }?.generating != true) {
            return
        }
        if (uid != account.uid) return
        delay(700L)
        loadChat(account, bot, expectedTurn = turn)
    }
}
