/*
 * Renders one age range string as a dropdown item's text.
 */
package com.bellelio.demo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AgeRangeItemLabel(
    private val range: String,
) {
    @Composable
    operator fun invoke() {
        Text(range)
    }
}
