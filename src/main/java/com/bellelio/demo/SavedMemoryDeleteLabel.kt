/*
 * Renders the delete-saved-memory label, tinted with the theme's error color only when canSave is
 * true.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SavedMemoryDeleteLabel(canSave: Boolean) {
    // Color.Unspecified makes Text use its inherited content color instead.
    Text(
        "Delete saved memory",
        color = if (canSave) MaterialTheme.colorScheme.error else Color.Unspecified,
    )
}
