/*
 * Plays a local video file in a `TextureView` with a looping `MediaPlayer` and reports whether a
 * video frame is on screen. The player is created once the surface texture exists and is prepared
 * asynchronously. Start and pause happen only when both `prepared` and the externally set
 * `playbackActive` allow it, so an early `setPlaybackActive` call is applied later by the prepared
 * listener. Any release reports the frame as hidden; release happens on surface destruction,
 * player error, setup failure, or an outside `releasePlayer` call.
 */
package com.bellelio.demo

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File
import kotlin.math.max
import kotlin.math.min

internal class ExpertVideoView(
    context: Context,
    private val file: File,
    private val onFrameVisible: (Boolean) -> Unit
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playbackActive = false

    init {
        // Registering itself here lets the surface callbacks drive the player's creation and
        // release.
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        val mediaPlayer = MediaPlayer()
        // Assigned before setup so that `releasePlayer` in the catch block frees a player that
        // failed partway.
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            Surface(surfaceTexture).also { surface ->
                try {
                    mediaPlayer.setSurface(surface)
                } finally {
                    surface.release()
                }
            }
            mediaPlayer.setDataSource(file.absolutePath)
            // On prepare: enable looping, mark the player prepared, fit the video to the view,
            // then apply any playback request that arrived earlier.
            mediaPlayer.setOnPreparedListener { preparedPlayer ->
                preparedPlayer.isLooping = true
                this.prepared = true
                updateScale(preparedPlayer.videoWidth, preparedPlayer.videoHeight)
                updatePlayback()
            }
            mediaPlayer.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                updateScale(videoWidth, videoHeight)
            }
            mediaPlayer.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onFrameVisible(true)
                }
                // Returning false leaves the info event marked as unhandled.
                false
            }
            // Returning true marks the error as handled, after the player has been released and
            // the frame reported hidden.
            mediaPlayer.setOnErrorListener { _, _, _ ->
                releasePlayer()
                true
            }
            mediaPlayer.prepareAsync()
        } catch (_: Exception) {
            releasePlayer()
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // Video dimensions are only read once preparation has finished.
        if (prepared) {
            player?.let { mediaPlayer ->
                updateScale(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
            }
        }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        releasePlayer()
        // Returning true lets the `TextureView` release the `SurfaceTexture` itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit

    fun setPlaybackActive(active: Boolean) {
        playbackActive = active
        updatePlayback()
    }

    /**
     * Does nothing without a prepared player, and calls `start` or `pause` only when the current
     * playing state differs from `playbackActive`.
     */
    private fun updatePlayback() {
        val mediaPlayer = player ?: return
        if (!prepared) return
        if (playbackActive && !mediaPlayer.isPlaying) mediaPlayer.start()
        if (!playbackActive && mediaPlayer.isPlaying) mediaPlayer.pause()
    }

    /**
     * A portrait video (height greater than width) uses the larger ratio and fills the view,
     * cropping the overflow. A square or landscape video uses the smaller ratio and fits inside
     * the view. The matrix divides the scaled size by the view size because the texture is
     * otherwise stretched to the view bounds, and it pivots on the centre. Example: a 1920x1080
     * video in a 1080x1920 view gives min(0.5625, 1.78) = 0.5625, a scaled size of 1080x607.5, and
     * matrix scales of 1 and about 0.316.
     */
    private fun updateScale(videoWidth: Int, videoHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return
        val scale = if (videoWidth < videoHeight) {
            max(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        } else {
            min(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        }
        val scaledWidth = videoWidth * scale
        val scaledHeight = videoHeight * scale
        setTransform(
            Matrix().apply {
                setScale(scaledWidth / width, scaledHeight / height, width / 2f, height / 2f)
            }
        )
    }

    /**
     * Repeated calls skip `release` once `player` is null but still report the frame as hidden.
     */
    fun releasePlayer() {
        player?.release()
        player = null
        prepared = false
        onFrameVisible(false)
    }
}
