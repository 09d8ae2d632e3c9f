/*
 * Exposes the model's sign-out as a plain no-argument callback.
 */
package com.bellelio.demo

internal class FeloChatAppSignOut(
    private val model: DemoModel,
) : () -> Unit {
    override fun invoke() {
        model.signOut()
    }
}
