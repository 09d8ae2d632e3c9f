package com.bellelio.demo

import androidx.compose.runtime.MutableState

// Runs the saved-memory update without any edited details.
internal suspend fun savedMemoryRefresh(model: DemoModel, companion: Companion, busy: MutableState<Boolean>, refreshing: MutableState<Boolean>, editor: MutableState<String>, savedEditor: MutableState<String>, error: MutableState<String?>, status: MutableState<String?>, revision: MutableState<Long?>, conflict: MutableState<Boolean>) {
    // Leaving out the bullets Save passes makes this a load; an empty list would clear the stored
    // memory instead.
    updateSavedMemory(model, companion, busy, refreshing, editor, savedEditor, error, status, revision, conflict)
}
