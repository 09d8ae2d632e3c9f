/*
 * Text button whose click runs close and then onDelete.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ProfileScreenCloseButton(
    close: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Keyed on both callbacks, so onClick stays the same instance until either changes.
    val closeAndDelete = remember(close, onDelete) {
        { close(); onDelete() }
    }
    TextButton(onClick = closeAndDelete, content = content)
}
