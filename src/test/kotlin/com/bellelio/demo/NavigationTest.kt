/*
 * Drives the signed-in app under Robolectric to check two things: back presses leave screens from
 * the innermost outward, and a tic-tac-toe round against a companion runs to an end. Each test
 * signs in a new account, onboards and closes the zero-coin wallet sheet before it navigates.
 * Small helpers poll the semantics tree for a text, or for the "Chat options" button that marks an
 * open chat. The permission check compares the shadow activity's last requested permission after
 * the first chat with the one left after the second.
 */
package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Initialised before the rule field, so the previous sign-in is cleared and the backend URL is
     * set before the rule starts MainActivity.
     */
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()


    /**
     * Answers at once without waiting, so it can serve inside loops and waitUntil conditions.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun lastPermissionRequest() = shadowOf(rule.activity).lastRequestedPermission

    private fun inChat() = rule.waitUntil { rule.onAllNodes(hasContentDescription("Chat options")).fetchSemanticsNodes().isNotEmpty() }

    private fun openChatMenu(item: String) {
        // After a back press the chat may still be recomposing, so the menu button is awaited
        // before it is clicked.
        inChat()
        rule.onNodeWithContentDescription("Chat options").performClick()
        rule.clickText(item)
    }

    // Back leaves the innermost layer first: saved memory and the profile over a chat, a chat over an
    // expert's profile, then the tab; the notification permission is asked by the first chat only.
    @Test fun backUnwindsOverlaysAndNotificationsAreAskedOnce() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Experts")
        rule.clickText("Dr. Nisha")
        rule.clickText("Start talking to Dr. Nisha")
        inChat()
        // Aria's chat comes later; this first request is kept for the identity check at the end.
        val asked = lastPermissionRequest()
        assertNotNull(asked)
        // The order is chat, then Dr. Nisha's profile, then the experts list, then the companions
        // tab.
        rule.back()
        rule.waitForText("Start talking to Dr. Nisha")
        rule.back()
        rule.waitForText("WELLNESS")
        rule.back()
        rule.waitForText("Aria, 26")

        rule.clickText("Aria, 26")
        openChatMenu("View profile")
        rule.waitForText("Bot profile")
        rule.back()
        openChatMenu("Saved memory")
        rule.waitForText("Saved memory")
        rule.back()
        inChat()
        rule.back()
        rule.waitForText("Aria, 26")
        // The same object means no later request replaced it, so the second chat asked nothing.
        assertSame(asked, lastPermissionRequest())
    }

    @Test fun ticTacToeAgainstACompanionPlaysToItsEnd() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Fun")
        rule.clickText("Kabir")
        rule.waitForText("You’re X. Go ahead and make the first move.")
        val ends = listOf("You won!", "Kabir wins", "Draw")
        // X takes the first open cell each turn; five moves fill the board at the latest.
        for (move in 1..5) {
            // The game can end before X's fifth move, for example on a win in the third.
            if (ends.any(::shown)) break
            // Open cells carry "empty" in their description, so the first match is the first free
            // cell.
            rule.onAllNodes(hasContentDescription("empty", substring = true)).onFirst().performClick()
            // Waits until the companion has answered and handed the turn back, or the game has
            // ended.
            rule.waitUntil { shown("Your turn") || ends.any(::shown) }
        }
        rule.waitForText("Play again")
        // Back goes from the game to the companion choice, then back again to the companions tab.
        rule.back()
        rule.waitForText("Choose a companion")
        rule.back()
        rule.waitForText("Aria, 26")
    }
}

