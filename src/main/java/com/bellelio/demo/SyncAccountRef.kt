/*
 * Wraps a model as a no-argument function that re-reads its signed-in account.
 */
package com.bellelio.demo

private class SyncAccountRef(private val receiver: DemoModel) : () -> Unit {
    override fun invoke() {
        receiver.syncAccount()
    }
}
