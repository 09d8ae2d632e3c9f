/*
 * Plain holder of a fixed set of named colours plus a drawable resource id for the chat wallpaper.
 * It has no defaults or logic, and as a non-data class it compares by identity.
 */
package com.bellelio.demo

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

internal class FeloChatPalette(
    val background: Color,
    val panel: Color,
    val panelHigh: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val peach: Color,
    val lilac: Color,
    val mint: Color,
    val onlineGreen: Color,
    val gold: Color,
    val chatBackground: Color,
    val outgoingBubble: Color,
    val readReceipt: Color,
    @param:DrawableRes val chatWallpaper: Int
)
