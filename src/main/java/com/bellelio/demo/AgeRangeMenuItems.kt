/*
 * Adds one dropdown item per entry in policies.ageRanges, in that list's order; an empty list
 * gives an empty menu.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AgeRangeMenuItems(
    private val policies: AccountPolicies,
    private val ageRange: MutableState<String?>,
    private val ageMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        policies.ageRanges.forEach { range ->
            DropdownMenuItem(
                text = { AgeRangeItemLabel(range)() },
                onClick = {
                    ageRange.value = range
                    ageMenu.value = false
                },
            )
        }
    }
}
