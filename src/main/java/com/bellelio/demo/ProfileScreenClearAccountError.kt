/*
 * A no-argument callback object that forwards each call to model.clearAccountError.
 */
package com.bellelio.demo

private class ProfileScreenClearAccountError(
    private val model: DemoModel,
) : () -> Unit { override fun invoke() { model.clearAccountError() } }
