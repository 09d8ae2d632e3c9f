/*
 * Shows a tab's title as 11 sp text, with no change for the selected tab.
 */
package com.bellelio.demo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class TabBarItemTitle(
    private val item: Tab
) {
    @Composable
    operator fun invoke() {
        Text(item.title, fontSize = 11.sp)
    }
}
