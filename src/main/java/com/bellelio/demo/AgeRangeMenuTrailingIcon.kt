/*
 * Shows the standard dropdown arrow, whose orientation follows ageMenu, so it flips as the menu
 * opens or closes.
 */
package com.bellelio.demo

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AgeRangeMenuTrailingIcon(
    private val ageMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = ageMenu.value)
    }
}
