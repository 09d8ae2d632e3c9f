/*
 * Shows the text of a Privacy Policy row inside a Row, switching from a prompt to a checkmarked
 * "read" label once privacyRead turns true.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrivacyReadLabel(
    private val privacyRead: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (privacyRead.value) {
                "✓ Privacy Policy — read"
            } else {
                "Read complete Privacy Policy"
            },
        )
    }
}
