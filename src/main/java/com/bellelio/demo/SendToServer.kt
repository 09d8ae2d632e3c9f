/*
 * Posts a chat message to the server and merges the returned messages into the local transcript,
 * cache and outbox. Results are dropped if the user or the chat revision changed in the meantime.
 * A reply still in progress is then watched, and failures mark the pending message failed.
 */
package com.bellelio.demo

import com.google.firebase.auth.FirebaseUser

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

import org.json.JSONObject

suspend fun DemoModel.sendToServer(
    account: FirebaseUser,
    bot: String,
    message: Message,
    retry: Boolean,
    revision: String,
) {
    try {
        val body = JSONObject()
            .put("requestId", message.id)
            .put("text", message.text)
            .put("retry", retry)
            .put("revision", revision)
        val result = BotApi.request(account, "chats/$bot", body)
        if (uid != account.uid) return
        if ((chatRevisions[bot] ?: "") != revision) return
        // The server's copy has no photo: the confirmed message keeps the one saved on the device.
        val received = result.getJSONArray("messages").objects().map { it.botMessage() }
            .map { if (it.id == message.id) it.copy(photoPath = message.photoPath) else it }
        val current = transcripts[bot] ?: emptyList()
        // If the sent message is already shown, it is swapped for the server's messages and its
        // old replies are dropped: [a, m, r→m] with received [m', r'] becomes [a, m', r'].
        // Otherwise received is appended.
        transcripts[bot] = if (current.any { it.id == message.id }) {
            current.filterNot { it.replyTo == message.id }.flatMap {
                if (it.id == message.id) received else listOf(it)
            }
        } else {
            current + received
        }
        cacheChat(account.uid, bot)
        balance = result.getInt("balance")
        pending.remove(bot)
        saveOutbox(account.uid)
        val streamingReply = received.firstOrNull {
            it.generating || it.replyTo == message.id
        }
        if (streamingReply != null) {
            // The turn is passed only when it is positive, and otherwise null.
            watchReply(
                account, bot,
                result.optLong("turn").takeIf { it > 0 }, Ref.BooleanRef(), message.id,
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (uid != account.uid) return
        // Only an existing pending entry is marked failed, and none is created here.
        pending[bot]?.let { pending[bot] = it.copy(failed = true) }
        chatErrors[bot] = (error as? BotApiError)?.message
            ?: "The message hasn’t been confirmed. Tap Retry."
        if ((error as? BotApiError)?.status == 402) refreshCatalog()
    }
}
