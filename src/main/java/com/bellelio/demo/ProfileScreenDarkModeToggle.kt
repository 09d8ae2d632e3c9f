/*
 * A Boolean callback object that passes each value to model.setDarkModeEnabled.
 */
package com.bellelio.demo

private class ProfileScreenDarkModeToggle(
    private val model: DemoModel,
) : (Boolean) -> Unit { override fun invoke(value: Boolean) { model.setDarkModeEnabled(value) } }
