package com.bellelio.demo

// Suspends until the next profile edit arrives on the channel.
private suspend fun DemoModel.awaitProfileEdit() {
    // Waits for one edit; throws if the channel is closed.
    profileEdits.receive()
}
