/*
 * Builds the age section: a heading, the age range dropdown and an adult confirmation, inside a
 * padded column. It holds no state of its own; the caller supplies all four states, which are
 * handed down, so every choice made here is visible to the caller.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AgeRangeSection(
    private val adult: MutableState<Boolean>,
    private val ageMenu: MutableState<Boolean>,
    private val ageRange: MutableState<String?>,
    private val policies: AccountPolicies,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Your age range", color = Ink, fontWeight = FontWeight.SemiBold)
            ExposedDropdownMenuBox(
                expanded = ageMenu.value,
                onExpandedChange = { ageMenu.value = !ageMenu.value },
            ) {
                // The extension invoke of AgeRangeField needs the box scope, hence the explicit
                // receiver.
                with(AgeRangeField(ageRange, ageMenu, policies)) { this@ExposedDropdownMenuBox.invoke() }
            }
            // The current adult value is shown, and each change is written back to adult through
            // the trailing lambda.
            ConsentCheck(
                adult.value,
                false,
                "I confirm that I am 18 years old or older.",
            ) { adult.value = it }
        }
    }
}
