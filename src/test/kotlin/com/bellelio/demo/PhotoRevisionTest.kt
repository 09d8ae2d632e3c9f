package com.bellelio.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The profile photo's revision rules as the app's own sync code meets them: the ETag is the cached
// file's name, a matching If-None-Match answers 304, and an upload only-if-unset is refused once set.
@RunWith(RobolectricTestRunner::class)
class PhotoRevisionTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun cachedRevisionStaysUntilAnotherUploadReplacesIt() {
        rule.signIn()
        rule.waitForText("A little about you")
        val account = FirebaseAuth.getInstance().currentUser!!
        val cache = ProfilePhotoCache(rule.activity, account.uid)
        val first = byteArrayOf(1, 2, 3)
        val second = byteArrayOf(4, 5, 6)
        runBlocking {
            assertEquals(ProfilePhotoResult.Unset, BotApi.profilePhoto(account, null))
            val saved = cache.save(BotApi.uploadProfilePhoto(account, first, onlyIfUnset = true), first)
            val refused = runCatching { BotApi.uploadProfilePhoto(account, second, onlyIfUnset = true) }.exceptionOrNull()
            assertEquals(412, (refused as BotApiError).status)
            assertEquals(ProfilePhotoResult.Unchanged, BotApi.profilePhoto(account, cache.revision(saved)))

            // Another device uploads: the stale revision now gets the new bytes and their revision.
            val revision = BotApi.uploadProfilePhoto(account, second)
            val image = BotApi.profilePhoto(account, cache.revision(saved)) as ProfilePhotoResult.Image
            assertEquals(revision, image.revision)
            assertArrayEquals(second, image.bytes)

            BotApi.removeProfilePhoto(account)
            assertEquals(ProfilePhotoResult.Removed, BotApi.profilePhoto(account, revision))
        }
    }
}
