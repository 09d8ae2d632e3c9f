/*
 * Draws a read-only text field showing the chosen age range, with a dropdown under it listing the
 * ranges from policies. The field and the menu share the ageMenu and ageRange states with the
 * enclosing box, so a pick or a dismissal updates those states and recomposition redraws both.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AgeRangeField(
    private val ageRange: MutableState<String?>,
    private val ageMenu: MutableState<Boolean>,
    private val policies: AccountPolicies,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        OutlinedTextField(
            value = ageRange.value.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text("Age range (optional)") },
            trailingIcon = { AgeRangeMenuTrailingIcon(ageMenu)() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .menuAnchor(),
        )
        ExposedDropdownMenu(
            expanded = ageMenu.value,
            onDismissRequest = { ageMenu.value = false },
        ) {
            // The menu's ColumnScope is passed explicitly as the receiver that the extension
            // invoke of AgeRangeMenuItems needs.
            with(AgeRangeMenuItems(policies, ageRange, ageMenu)) { this@ExposedDropdownMenu.invoke() }
        }
    }
}
