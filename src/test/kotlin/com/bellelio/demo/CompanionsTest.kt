package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionsTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // A new account: the server's companions in the friends grid and the trial offer; the long-press
    // menu mutes and pauses a companion, the server stores both and the menu's labels flip.
    @Test fun catalogShowsFriendsAndTrialOfferAndTheMenuMutesAndPauses() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.onNodeWithText("Kabir, 29").assertExists()
        rule.onNodeWithText("Dr. Nisha", substring = true).assertDoesNotExist()
        rule.clickText("30-day Afterglow+ trial")
        rule.closeWallet()

        rule.onNodeWithText("Aria, 26").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.clickText("Mute notifications")
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Notifications muted")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Aria, 26").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Unmute notifications").assertExists()
        rule.clickText("Pause check-ins")
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Check-ins paused")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Aria, 26").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Resume check-ins").assertExists()

        val aria = elsewhere("catalog").getJSONArray("bots").let { bots ->
            (0 until bots.length()).map(bots::getJSONObject).first { it.getString("name") == "Aria" }
        }
        assertTrue(aria.getBoolean("muted") && aria.getBoolean("paused"))
    }

    // A chat held only on the server (from another device) shows after a pull to refresh with its
    // last reply, its time and an unread badge; opening it reads it.
    @Test fun pulledChatShowsItsLastReplyTimeAndUnreadBadgeUntilOpened() {
        rule.signInWithCoins()
        rule.closeWallet("Balance · 300 coins")
        val meera = ViewModelProvider(rule.activity)[DemoModel::class.java].companions.first { it.name == "Meera" }.id
        elsewhere("chats/$meera", JSONObject().put("requestId", java.util.UUID.randomUUID().toString()).put("text", "Hello Meera"))
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeDown() }
        rule.waitForText("Hi! I’m Meera. What’s on your mind today?")
        rule.onNodeWithText("Just now").assertExists()
        rule.onNodeWithContentDescription("1 unread messages").assertExists()
        // Scrolled to the grid's last card, the row Meera's card stood in shows no card for her.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Dev, 31"))
        rule.onNodeWithText("Meera, 24").assertDoesNotExist()

        rule.clickText("Meera")
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Chat options")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Chat")
        rule.onNodeWithContentDescription("1 unread messages").assertDoesNotExist()
    }
}
