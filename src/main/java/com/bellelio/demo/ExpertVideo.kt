/*
 * Shows a looping video for `path` over a portrait placeholder, and keeps the portrait on top
 * until the video view reports a rendered frame. The video file is fetched in a background
 * coroutine for the signed-in Firebase user. Playback is active only while the hosting lifecycle
 * is at least RESUMED, and the view's player is released when the `AndroidView` leaves
 * composition.
 */
package com.bellelio.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.CancellationException

@Composable
internal fun ExpertVideo(
    path: String,
    modifier: Modifier,
    portrait: @Composable () -> Unit
) {
    // Keying on `path` discards the produced file and `frameVisible` when the path changes, so a
    // new path starts again from the portrait and a new fetch.
    key(path) {
        val context = LocalContext.current
        val cacheDir = context.cacheDir
        val lifecycleOwner = LocalLifecycleOwner.current
        // Reading this state inside `update` makes the `AndroidView` update rerun on every
        // lifecycle change, which pauses or resumes playback.
        val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
        val file by produceState<File?>(initialValue = null) {
            // With no signed-in user the file stays null, so only the portrait is drawn.
            val user = FirebaseAuth.getInstance().currentUser ?: return@produceState
            try {
                value = BotApi.expertVideo(user, path, cacheDir)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that leaving composition or changing `path` stops
                // the fetch; any other failure is ignored and leaves the file null.
                throw cancellation
            } catch (_: Exception) {
            }
        }
        // Set only from the view's callbacks: true once a frame renders, and false again whenever
        // its player is released.
        val frameVisible = remember { mutableStateOf(false) }

        Box(modifier, contentAlignment = Alignment.TopStart) {
            file?.let { videoFile ->
                AndroidView(
                    factory = { viewContext ->
                        ExpertVideoView(viewContext, videoFile) { visible ->
                            frameVisible.value = visible
                        }
                    },
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black),
                    update = { view ->
                        view.setPlaybackActive(
                            lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
                        )
                    },
                    onRelease = { view -> view.releasePlayer() }
                )
            }
            // Drawn after the video in the same `Box`, so the portrait covers it while no frame is
            // visible.
            if (!frameVisible.value) portrait()
        }
    }
}
