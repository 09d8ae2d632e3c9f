package com.bellelio.demo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyNotificationTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun model() = ViewModelProvider(rule.activity)[DemoModel::class.java]
    private fun id(name: String) = model().companions.first { it.name == name }.id
    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
    private fun posted() = notifications()
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }

    // Push isn't registered here, so the reply watch posts it.
    @Test fun replyWhileInTheBackgroundPostsANotification() {
        rule.openChatWithCoins("Aria, 26")
        rule.onNode(hasSetTextAction()).performTextInput("Hello Aria")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.waitRunning { posted().isNotEmpty() }
        assertEquals(listOf("Aria" to "Hi! I’m Aria. What’s on your mind today?"), posted())
    }

    // Pushed replies: none in the foreground or for a muted companion, else one with the pushed
    // portrait; a tap opens that chat, for the signed-in account only.
    @Test fun pushedReplyNotifiesInTheBackgroundUnlessMutedAndItsTapOpensThatChat() {
        rule.signInAndOnboard()
        rule.closeWallet()
        val uid = model().uid!!
        rule.runOnUiThread { model().changeNotificationSetting(id("Aria"), "muted", true) }
        rule.waitUntil(5_000) { model().companions.first { it.name == "Aria" }.notificationsMuted }
        push(uid, id("Meera"), "Meera")
        assertTrue(posted().isEmpty())

        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        push(uid, id("Aria"), "Aria")
        push(uid, id("Meera"), "Meera")
        val background = posted()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(listOf("Meera" to "Are you free?"), background)
        // The pushed portrait, the server's solid square, took the place of the round letter icon,
        // whose corners are clear.
        val icon = notifications().single().getLargeIcon().loadDrawable(rule.activity) as BitmapDrawable
        assertEquals(0xFF, Color.alpha(icon.bitmap.getPixel(0, 0)))

        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        rule.tap(Intent(tap).putExtra(BotNotifications.AccountExtra, "someone-else"))
        rule.waitForIdle()
        assertTrue(!rule.chatOpen())
        rule.tap(tap)
        rule.waitUntil(5_000) { rule.chatOpen() }
        rule.onNodeWithText("Meera").assertExists()
    }

    // A reply for a chat that isn't on screen shows the in-app banner, not a notification, and the
    // banner opens that chat.
    @Test fun bannerShowsAReplyForAnotherChatAndOpensIt() {
        rule.openChatWithCoins("Aria, 26")
        rule.onNode(hasSetTextAction()).performTextInput("Hello Aria")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.clickText("Meera, 24")
        rule.waitUntil(5_000) { rule.chatOpen() }
        rule.waitRunning { rule.onAllNodes(hasText("Hi! I’m Aria. What’s on your mind today?")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(posted().isEmpty())
        rule.clickText("Hi! I’m Aria. What’s on your mind today?")
        rule.waitForText("Hello Aria")
    }
}

// A bot_reply push as Firebase Messaging hands it to the service.
private fun push(uid: String, bot: String, name: String) {
    val data = Bundle().apply {
        putString("kind", "bot_reply"); putString("uid", uid); putString("botId", bot)
        putString("requestId", UUID.randomUUID().toString()); putString("botName", name); putString("message", "Are you free?")
        putString("portrait", "/api/app/portraits/$bot"); putString("portraitRevision", "1")
    }
    Robolectric.buildService(BotMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
}

// The notification's intent reaches the running activity (single top) through onNewIntent. The launch
// intent is put back after, since ActivityScenario tells its activity by it.
private fun AndroidComposeTestRule<*, *>.tap(intent: Intent) = runOnUiThread {
    val launch = activity.intent
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    activity.intent = launch
}

private fun AndroidComposeTestRule<*, *>.chatOpen() =
    onAllNodes(hasContentDescription("Chat options")).fetchSemanticsNodes().isNotEmpty()
