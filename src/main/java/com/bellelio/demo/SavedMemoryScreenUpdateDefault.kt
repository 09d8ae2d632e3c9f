package com.bellelio.demo

import androidx.compose.runtime.MutableState

/**
 * Forwards every state holder unchanged and omits bullets, so updateSavedMemory uses its own
 * value for that parameter.
 */
internal suspend fun savedMemoryScreenUpdateDefault(
    model: DemoModel,
    companion: Companion,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    editor: MutableState<String>,
    savedEditor: MutableState<String>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    revision: MutableState<Long?>,
    conflict: MutableState<Boolean>,
) = updateSavedMemory(
    model = model,
    companion = companion,
    busy = busy,
    refreshing = refreshing,
    editor = editor,
    savedEditor = savedEditor,
    error = error,
    status = status,
    revision = revision,
    conflict = conflict,
)
