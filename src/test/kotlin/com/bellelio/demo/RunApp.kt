package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Not a test: the README's start command. Robolectric is the app's host here; this launches
// MainActivity against the backend stand-in, lets it settle and prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val server = TestServer.url
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println("FeloChat on ${BuildConfig.BOT_API_URL}; the screen shows:")
        fun show(node: SemanticsNode, depth: Int) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            texts.filter { it.isNotBlank() }.forEach { println("  ".repeat(depth) + it) }
            node.children.forEach { show(it, depth + 1) }
        }
        show(rule.onRoot().fetchSemanticsNode(), 0)
    }
}
