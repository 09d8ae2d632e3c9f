/*
 * Passes a caller-given bullets list to updateSavedMemory along with every state holder unchanged,
 * unlike savedMemoryScreenUpdateDefault, which leaves bullets to updateSavedMemory's own value.
 */
package com.bellelio.demo

import androidx.compose.runtime.MutableState

/**
 * Returns whatever updateSavedMemory returns; every argument is passed by name, so this parameter
 * order need not match the callee's.
 */
internal suspend fun savedMemoryScreenUpdateWithBullets(
    bullets: List<String>,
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
    bullets = bullets,
)
