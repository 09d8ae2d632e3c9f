package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen, so the whole experts list is laid out at once.
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class ExpertsTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun expertsAreGroupedAndTheProfileCachesItsVideoAndOpensTheChat() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.onNodeWithText("Experts").performClick()
        rule.waitForText("WELLNESS")
        val list = listOf("WELLNESS", "Dr. Nisha", "Arjun", "CAREER", "Priya").map {
            rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals("each category heads its own experts", list.sorted(), list)

        rule.clickText("Dr. Nisha")
        rule.waitForText("Sleep and rest")
        val videos = File(rule.activity.cacheDir, "expert-videos")
        rule.waitUntil(10_000) { rule.waitForIdle(); videos.listFiles().orEmpty().any { it.extension == "mp4" } }

        rule.clickText("Start talking to Dr. Nisha")
        rule.waitForText("5 coin per message")
        val video = videos.listFiles()!!.single { it.extension == "mp4" }
        val downloaded = Files.readAttributes(video.toPath(), BasicFileAttributes::class.java).fileKey()
        val used = video.lastModified()
        // Back from the chat shows the profile again; its video comes from the cache, not a new download.
        rule.onNodeWithContentDescription("Back").performClick()
        // Each open marks the cached file as used, after any download it needed.
        rule.waitUntil(10_000) { rule.waitForIdle(); video.lastModified() != used }
        assertEquals(downloaded, Files.readAttributes(video.toPath(), BasicFileAttributes::class.java).fileKey())
    }
}
