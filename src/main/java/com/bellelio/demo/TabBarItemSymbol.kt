/*
 * Draws a tab's glyph at size 21, in Peach when it is the selected tab and Muted otherwise.
 */
package com.bellelio.demo

import androidx.compose.runtime.Composable

internal class TabBarItemSymbol(
    private val item: Tab,
    private val tab: Tab
) {
    @Composable
    operator fun invoke() {
        Symbol(item.glyph, if (tab == item) Peach else Muted, 21)
    }
}
