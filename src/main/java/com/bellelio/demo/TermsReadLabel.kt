/*
 * Shows the text of a Terms & Conditions row inside a Row, switching from a prompt to a
 * checkmarked "read" label once termsRead becomes true.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TermsReadLabel(
    private val termsRead: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (termsRead.value) {
                "✓ Terms & Conditions — read"
            } else {
                "Read complete Terms & Conditions"
            },
        )
    }
}
