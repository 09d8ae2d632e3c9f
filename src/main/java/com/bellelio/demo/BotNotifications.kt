/*
 * Posts one notification per bot reply and routes a tap on it back to the main activity. show
 * validates the ids and checks suppression: the signed-in user must match uid, the app must not be
 * in the foreground and the bot must not be muted. It then posts at once with a drawn letter icon,
 * and swaps in a portrait if one loads within 2.5 seconds. Tags of the form uid/bot/request let
 * clear cancel by account or by bot, and target reads the same extras back from the tap intent.
 */
package com.bellelio.demo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object BotNotifications {
    const val BotExtra = "debu.bot"
    const val AccountExtra = "debu.account"
    /**
     * While true, show posts nothing and skips the portrait swap. It is volatile so a write on any
     * thread is seen by the next check.
     */
    @Volatile var foreground = false

    private const val Channel = "bot_replies"
    private const val NotificationId = 1
    /**
     * Accepts exactly 36 lowercase hex digits or hyphens. Ids that fail are rejected both when
     * posting and when reading a tapped intent.
     */
    private val botIdPattern = Regex("^[a-f0-9-]{36}$")

    data class Preview(val name: String, val message: String, val portrait: String, val revision: Int = 0)

    fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(Channel, "Bot replies", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Any failure of the token task is thrown from await to the caller. A reply without a
     * "registered" flag counts as false.
     */
    suspend fun register(account: FirebaseUser): Boolean {
        val token = FirebaseMessaging.getInstance().token.await()
        val result = BotApi.request(account, "push", JSONObject().put("token", token))
        return result.optBoolean("registered")
    }

    /**
     * Returns account to bot only if both extras are present and the bot id matches the pattern,
     * and null otherwise.
     */
    fun target(intent: Intent): Pair<String, String>? {
        val candidate = intent.getStringExtra(BotExtra)
        val bot = candidate?.takeIf(botIdPattern::matches) ?: return null
        val account = intent.getStringExtra(AccountExtra) ?: return null
        return account to bot
    }

    suspend fun show(context: Context, uid: String, bot: String, request: String, preview: Preview) {
        if (!botIdPattern.matches(bot) || !botIdPattern.matches(request) || suppressed(context, uid, bot)) return
        createChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return

        val intent = Intent(context, MainActivity::class.java)
            .setAction("com.bitwisor.debu.OPEN_REPLY")
            .setData(Uri.parse("debu://reply/$request"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(AccountExtra, uid)
            .putExtra(BotExtra, bot)
        // The data URI carries the request id, so each reply gets its own PendingIntent even
        // though the request code is always 0.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, Channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setLargeIcon(initialIcon(preview.name))
            .setContentTitle(preview.name)
            .setContentText(preview.message)
            .setStyle(Notification.BigTextStyle().bigText(preview.message))
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)

        // The same uid/bot/request replaces its own notification, and setOnlyAlertOnce keeps the
        // repost silent. For example, "u1/b/r" is reposted in place.
        val tag = "$uid/$bot/$request"
        try {
            // A missing notification permission drops the post instead of failing the coroutine.
            manager.notify(tag, NotificationId, notification.build())
        } catch (e: SecurityException) {
        }
        if (preview.portrait.isBlank()) return

        // A timeout or a null load leaves the letter icon in place.
        val avatar = withTimeoutOrNull(2_500) {
            PortraitCache.load(context.applicationContext, preview.portrait, preview.revision)?.asAndroidBitmap()
        } ?: return
        // Only swap in the portrait if the notification is still showing
        if (suppressed(context, uid, bot) || manager.activeNotifications.none { it.tag == tag }) return
        try {
            manager.notify(tag, NotificationId, notification.setLargeIcon(avatar).build())
        } catch (e: SecurityException) {
        }
    }

    /**
     * Also true when no user is signed in. Mute flags live in per-account preferences.
     */
    private fun suppressed(context: Context, uid: String, bot: String): Boolean = FirebaseAuth.getInstance().currentUser?.uid != uid ||
        foreground || context.getSharedPreferences("debu_$uid", Context.MODE_PRIVATE).getBoolean("muted_$bot", false)

    /**
     * Draws a 96x96 circle with the uppercased first character. An empty name gives a bare circle.
     */
    private fun initialIcon(name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF452D49.toInt() }
        canvas.drawCircle(48f, 48f, 48f, fill)
        val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFA18D.toInt()
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative, so subtracting half of descent plus ascent centres the glyph
        // vertically on 48.
        canvas.drawText(name.take(1).uppercase(), 48f, 48f - (letter.descent() + letter.ascent()) / 2f, letter)
        return bitmap
    }

    fun clear(context: Context, uid: String, bot: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The trailing slash stops "u1/" from matching tags under "u10/". A null bot clears every
        // notification for the account.
        val prefix = bot?.let { "$uid/$it/" } ?: "$uid/"
        manager.activeNotifications
            .filter { it.tag?.startsWith(prefix) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
