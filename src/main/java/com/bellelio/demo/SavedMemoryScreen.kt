/*
 * Shows one companion's saved memory as editable bullet text and lets the user refresh, save or
 * clear it. The screen keeps its state in MutableState holders and passes them all to
 * updateSavedMemory, which runs each load or save and writes the results back into those holders.
 * The editor text is split into bullets and checked against the two limits before Save is enabled.
 * The server's revision is kept from each load and sent with each save. A 409 reply marks a
 * conflict, which a refresh clears while keeping the user's edits.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.concurrent.CancellationException

/**
 * Largest number of bullets a save may send; it feeds both the valid check and the item counter.
 */
internal const val MemoryBulletLimit = 24
/**
 * Largest number of characters one bullet may have; a longer bullet makes valid false and disables
 * Save.
 */
internal const val MemoryBulletLength = 200

// Loads the saved memory when bullets is null, otherwise writes bullets over it. The screen and
// the SavedMemory* helpers all run this one update.
internal suspend fun updateSavedMemory(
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
    bullets: List<String>? = null,
) {
    // Turns the server's bullet array into editor text, one "• " line per bullet, so ["a","b"]
    // becomes "• a\n• b". With keepEditor true only the saved copy changes and the user's edits
    // stay. A missing "bullets" or "revision" key throws inside the try below and is reported as a
    // failure.
    fun accept(memory: JSONObject, keepEditor: Boolean) {
        val loadedBullets = memory.getJSONArray("bullets")
        savedEditor.value = List(loadedBullets.length()) { "• ${loadedBullets.getString(it)}" }.joinToString("\n")
        if (!keepEditor) editor.value = savedEditor.value
        revision.value = memory.getLong("revision")
        conflict.value = false
    }
    // Only one update runs at a time; a second call made while one is in flight returns at once
    // and is dropped, not queued.
    if (busy.value) return
    busy.value = true
    // The pull-to-refresh spinner shows only for loads, not for saves.
    refreshing.value = bullets == null
    // This is worked out before the load replaces savedEditor. For saves it is always false, so
    // the server's reply overwrites the editor with its own formatting.
    val dirty = bullets == null && editor.value != savedEditor.value
    error.value = null
    status.value = null
    try {
        // A save sends the revision it last saw. checkNotNull throws IllegalStateException when no
        // revision is held; the generic catch turns that into the save-failure message.
        val memory = if (bullets == null) model.savedMemory(companion.id)
        else model.savedMemory(companion.id, checkNotNull(revision.value), bullets)
        accept(memory, dirty)
        if (bullets != null) status.value = if (bullets.isEmpty()) "Saved memory cleared." else "Saved."
        else if (dirty) status.value = "Saved memory refreshed. Your edits are still in the editor."
    } catch (e: CancellationException) {
        // Cancellation, such as the screen leaving composition, is rethrown so it is never shown
        // as an error; the finally block still runs.
        throw e
    } catch (e: Exception) {
        val apiError = e as? BotApiError
        // A 404 on a load means nothing is saved yet. It is treated as empty memory at revision 0,
        // which lets the user save a first version. A 404 on a save goes to the error branch
        // instead.
        if (bullets == null && apiError?.status == 404) {
            savedEditor.value = ""
            if (!dirty) editor.value = ""
            revision.value = 0L
            conflict.value = false
        } else {
            // The conflict flag stays set until a later load succeeds or returns 404, so later
            // failures keep showing the conflict message. For example, a save gets 409, the user
            // pulls down, the load keeps the edits, takes the new revision and clears the flag.
            if (apiError?.status == 409) conflict.value = true
            // For save failures the server's BotApiError message is preferred when present.
            error.value = if (conflict.value) "Saved memory changed. Pull down to refresh and keep your edits."
            else if (bullets == null) "Couldn’t load saved memory. Pull down to try again."
            else apiError?.message ?: "Couldn’t save memory. Try again."
        }
    } finally {
        // Reset on every path, so the buttons re-enable and the spinner stops even after an error
        // or cancellation.
        busy.value = false
        refreshing.value = false
    }
}

@Composable
private fun SavingButton(onClick: () -> Unit, disabled: () -> Boolean, content: @Composable RowScope.() -> Unit) {
    // The disabled lambda is read each time this recomposes, so the enabled state follows the
    // current state values.
    TextButton(onClick = onClick, enabled = !disabled(), content = content)
}

@Composable
private fun ErrorActionSeparator() {
    VerticalDivider(Modifier.height(20.dp), color = Line)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedMemoryScreen(companion: Companion, model: DemoModel, onBack: () -> Unit) {
    // Holders, so updateSavedMemory can change them; the delegates read them here.
    val editorState = rememberSaveable { mutableStateOf("") }
    val savedEditorState = rememberSaveable { mutableStateOf("") }
    val revisionState = rememberSaveable { mutableStateOf<Long?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val statusState = remember { mutableStateOf<String?>(null) }
    val conflictState = remember { mutableStateOf(false) }
    var editor by editorState
    val savedEditor by savedEditorState
    val revision by revisionState
    val busy by busyState
    var error by errorState
    var status by statusState
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val demoUserName = model.profileName.ifBlank { "you" }
    // Each line is trimmed, one leading "•" is removed and blank lines are dropped: "• milk
    // \n\n•tea" gives ["milk", "tea"].
    val bullets = editor.lines().map { it.trim().removePrefix("•").trim() }.filter(String::isNotEmpty)
    val valid = bullets.size <= MemoryBulletLimit && bullets.all { it.length <= MemoryBulletLength }
    suspend fun update(replacement: List<String>? = null) = updateSavedMemory(
        model, companion, busyState, refreshing, editorState, savedEditorState, errorState, statusState,
        revisionState, conflictState, replacement,
    )
    // Loads only when no revision is held. After a saved-state restore the revision is non-null,
    // so no load runs.
    LaunchedEffect(companion.id) { if (revision == null) update() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenBar("${companion.name} saved this about you", onBack)
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The editor list is capped at 45% of the space under the bar.
            val contentMaxHeight = maxHeight * 0.45f
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { update() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        "${companion.name} will continue to store what they learn. You can edit this summary or clear it now.",
                        color = Muted,
                    )
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = contentMaxHeight),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // A single fixed item, so the whole editor block scrolls inside the
                        // height-capped list.
                        items(listOf("memory")) { _ ->
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                OutlinedTextField(
                                    editor,
                                    { editor = it },
                                    label = { Text("Saved memory") },
                                    modifier = Modifier.fillMaxWidth().height(320.dp),
                                )
                                Text(
                                    "${bullets.size}/$MemoryBulletLimit memory items",
                                    color = if (valid) Muted else MaterialTheme.colorScheme.error,
                                )
                                status?.let { Text(it, color = Gold) }
                                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    SavingButton(
                                        {
                                            // Retry is never disabled; it runs a load, and while
                                            // another update is busy the call returns without
                                            // effect.
                                            scope.launch { update() }
                                        },
                                        { false },
                                        content = { Text("Retry") },
                                    )
                                    ErrorActionSeparator()
                                    SavingButton(
                                        {
                                            scope.launch { update(bullets) }
                                        },
                                        { busy || revision == null || editor == savedEditor || !valid },
                                        content = { Text("Save") },
                                    )
                                    SavingButton(
                                        {
                                            // Old messages are cleared before the confirmation
                                            // dialog opens.
                                            error = null
                                            status = null
                                            confirmDelete = true
                                        },
                                        { busy || revision == null || (companion.memorySummaries.isEmpty() && savedEditor.isBlank()) },
                                        content = { Text("Delete") },
                                    )
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    Text("Deleting this only affects what this demo stores for $demoUserName.", color = Muted)
                }
            }
        }
    }

    // Confirming saves an empty list through the normal save path, so the status then reads "Saved
    // memory cleared." and a 409 marks a conflict as with any save.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        scope.launch { update(emptyList()) }
                    },
                ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Are you sure you want to delete saved memory for ${companion.name}?") },
            text = { Text("Delete saved memory?") },
        )
    }
}
