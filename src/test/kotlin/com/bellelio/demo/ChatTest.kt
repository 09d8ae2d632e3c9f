/*
 * Robolectric tests of chat sending, charging, attachments, paging, clearing and conflicts, run
 * through MainActivity's UI. Several tests also call DemoModel directly to read its transcripts,
 * pending sends, revisions and balance, or to get a SendResult back from sendChat. elsewhere
 * changes chats on the server outside this app's model, which the tests use for messages and
 * clears made on another device. The private helpers at the end build message bodies with fresh
 * request IDs, match nodes by click label, wait for text and send a typed message.
 */
package com.bellelio.demo

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the activity returns the same DemoModel instance the activity's UI
     * uses, so state read here is what the screen shows.
     */
    private fun model() = ViewModelProvider(rule.activity)[DemoModel::class.java]
    /**
     * first throws if the catalog has no companion named Aria.
     */
    private fun aria() = model().companions.first { it.name == "Aria" }

    @Test fun sentMessageIsDeliveredChargedAndAnsweredAfterTyping() {
        rule.openChatWithCoins("Aria, 26")
        rule.send("Hello Aria")
        rule.waitForText("typing…")
        rule.onNodeWithText("Hello Aria").assertExists()
        rule.waitShowing("Hi! I’m Aria. What’s on your mind today?")
        rule.onNodeWithContentDescription("Read").assertExists()
        // Reaching 299 coins shows the delivered message was charged.
        rule.waitForText("299 coins")
    }

    @Test fun withoutCoinsSendingOpensTheWallet() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Aria, 26")
        rule.send("Hello Aria")
        rule.waitForText("Start your FeloChat trial")
        // sendChat returns its result at once, so the model can be asked directly, with no UI
        // wait.
        assertEquals(SendResult.NeedsCoins, model().sendChat(aria(), "Hello Aria", null))
    }

    // The send rules: the text limit, one message at a time, an attachment that can't be read.
    @Test fun sendRefusesTooLongTextAWaitingChatAndAnUnreadableAttachment() {
        rule.openChatWithCoins("Aria, 26")
        val missing = ChatAttachment(Uri.fromFile(File("/nonexistent/photo.png")), AttachmentKind.Photo)
        // All four calls run in one main-thread block, so no reply can arrive between them; that
        // is why the fourth finds the chat still waiting.
        rule.runOnUiThread {
            // 1,001 characters is refused as TooLong before anything is sent.
            assertEquals(SendResult.TooLong, model().sendChat(aria(), "a".repeat(1_001), null))
            // Empty text with an attachment whose file does not exist is refused as
            // AttachmentUnavailable.
            assertEquals(SendResult.AttachmentUnavailable, model().sendChat(aria(), "", missing))
            assertEquals(SendResult.Sent, model().sendChat(aria(), "Hello Aria", null))
            assertEquals(SendResult.Typing, model().sendChat(aria(), "Still there?", null))
        }
        // Once the reply shows, the next message may go.
        rule.waitShowing("Hi! I’m Aria. What’s on your mind today?")
        rule.runOnUiThread { assertEquals(SendResult.Sent, model().sendChat(aria(), "Still there?", null)) }
    }

    @Test fun pickedPhotoIsPreviewedSentAndOpensFullScreen() {
        rule.openChatWithCoins("Aria, 26")
        rule.onNodeWithContentDescription("Attach").performClick()
        rule.clickText("Photo")
        // pickImage returns the picked PNG file, kept here for the byte comparison below.
        val png = rule.pickImage()
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Remove attachment")).fetchSemanticsNodes().isNotEmpty() }
        // The preview shows the decoded photo, not its placeholder.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Attached photo")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Send").performClick()
        // The server keeps the caption; from its confirmation on, while the reply is typed, the
        // message keeps the copy saved on the device.
        rule.waitUntil(5_000) { model().transcripts[aria().id].orEmpty().any { it.fromUser } }
        val sent = model().transcripts.getValue(aria().id).first { it.fromUser }
        // photoPath!! fails the test if the sent message has no saved photo; otherwise the saved
        // file must match the picked PNG byte for byte.
        assertTrue(File(sent.photoPath!!).readBytes().contentEquals(png.readBytes()))
        rule.onNode(hasClickLabel("View photo")).assertExists()
        rule.waitShowing("You said “Photo”. Tell me more about photo.")
        rule.onNode(hasClickLabel("View photo")).performClick()
        rule.onNodeWithContentDescription("Close photo").performClick()
        // A reload (here reopening the chat after a message from another device) keeps the photo.
        rule.onNodeWithContentDescription("Back").performClick()
        // A message posted from elsewhere to the same chat makes reopening it load again from the
        // server.
        elsewhere("chats/${aria().id}", message("Later"))
        rule.clickText("Aria")
        rule.waitForText("Later")
        rule.onNode(hasClickLabel("View photo")).assertExists()
    }

    // A chat cleared on another device after it loaded here refuses the next send (409): Retry and
    // Cancel show, and Retry delivers it to the chat as it now is.
    @Test fun sendRefusedAfterAClearElsewhereOffersRetryThatDeliversIt() {
        rule.openChatWithCoins("Aria, 26")
        // Waits until the chat's revision is known here, so the clear below happens after the chat
        // has loaded.
        rule.waitUntil(5_000) { aria().id in model().chatRevisions }
        elsewhere("chats/${aria().id}/clear", JSONObject())
        rule.send("Are you there?")
        rule.waitForText("This chat was cleared. Reload it to continue.")
        rule.onNodeWithText("Cancel").assertExists()
        rule.clickText("Retry")
        rule.waitShowing("Good question. What do you think yourself: Are you there?")
        rule.waitForText("299 coins")
    }

    // The server pages at 30. A reload after a clear elsewhere drops the pages of the old revision;
    // clear chat empties it.
    @Test fun olderMessagesLoadAndClearedChatsEmpty() {
        rule.signInWithCoins()
        rule.closeWallet("Balance · 300 coins")
        val bot = aria().id
        // 16 messages each get a reply, giving 32; with pages of 30, the first load shows 30 and
        // Load older messages fetches the last 2, so the wait below expects 32.
        for (n in 1..16) elsewhere("chats/$bot", message("Note $n"))
        rule.clickText("Aria, 26")
        rule.waitForText("Note 16", substring = true)
        // The first node with a scroll-to action is taken as the message list.
        val list = rule.onAllNodes(hasScrollToNodeAction()).onFirst()
        list.performScrollToNode(hasText("Load older messages"))
        rule.clickText("Load older messages")
        rule.waitUntil(5_000) { model().transcripts[bot]?.size == 32 }
        list.performScrollToNode(hasText("Note 1"))

        rule.onNodeWithContentDescription("Back").performClick()
        elsewhere("chats/$bot/clear", JSONObject())
        elsewhere("chats/$bot", message("Fresh start"))
        // substring = false matches only a node whose text is exactly "Aria", not the "Aria, 26"
        // card.
        rule.clickText("Aria", substring = false)
        rule.waitForText("Fresh start", substring = true)
        // 2 is "Fresh start" and its reply; none of the 32 older messages remain.
        assertEquals(2, model().transcripts[bot]?.size)

        rule.onNodeWithContentDescription("Chat options").performClick()
        rule.clickText("Clear chat")
        rule.waitUntil(5_000) { model().transcripts[bot]?.isEmpty() == true }
        rule.onNodeWithText("Fresh start", substring = true).assertDoesNotExist()
    }

    // A sign-out while a send (to a chat not loaded yet) is on its way: the answer for the old
    // account changes nothing.
    @Test fun answerForASignedOutAccountIsDropped() {
        rule.signInWithCoins()
        rule.closeWallet("Balance · 300 coins")
        // Taken before signing out, since currentUser is null afterwards and the server check
        // below needs this account.
        val account = FirebaseAuth.getInstance().currentUser!!
        val bot = aria().id
        // The send and the sign-out run in the same block, so the sign-out happens while the
        // send's request is still on its way.
        rule.runOnUiThread {
            model().sendChat(aria(), "Hello Aria", null)
            model().signOut()
        }
        // Polls until the server holds the message and its reply for the old account, meaning the
        // answer has come back.
        rule.waitRunning { runBlocking { BotApi.request(account, "chats/$bot") }.getJSONArray("messages").length() == 2 }
        rule.waitForText("Sign in")
        // Gives the app 300 milliseconds to handle the late answer before the state is checked.
        Thread.sleep(300)
        rule.runOnIdle {
            // Nothing from the old account may remain: no transcripts, no pending sends and a zero
            // balance.
            assertTrue(model().transcripts.isEmpty() && model().pending.isEmpty())
            assertEquals(0, model().balance)
        }
    }
}

/**
 * A new random requestId on every call keeps repeated posts with the same text from being taken as
 * one.
 */
private fun message(text: String) = JSONObject().put("requestId", java.util.UUID.randomUUID().toString()).put("text", text)

/**
 * Matches a node whose OnClick action has exactly this label, which hasText cannot see.
 */
private fun hasClickLabel(label: String) =
    SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

/**
 * Polls until at least one node shows the exact text.
 */
private fun AndroidComposeTestRule<*, *>.waitShowing(text: String) =
    waitRunning { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * onNode fails unless exactly one node accepts text input, which here is the message field.
 */
private fun AndroidComposeTestRule<*, *>.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
}
