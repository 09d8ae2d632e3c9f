/*
 * Renders the saved-memory editor inside a pull-to-refresh box. It binds a text field, a
 * detail-count hint, Save and Delete buttons and status lines to MutableState values that the
 * caller owns. Editing the text clears the status. Save launches updateSavedMemory in the given
 * scope with the parsed bullets. Delete only sets confirmDelete, so deletion waits on a
 * confirmation step outside this class. Both buttons need a known revision, no busy work and no
 * conflict, and Save also needs valid input.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the SavedMemoryScreen pull-to-refresh box.
internal class SavedMemoryScreenBody(
    private val editorHeight: Float,
    private val valid: Boolean,
    private val editor: MutableState<String>,
    private val bullets: List<String>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val revision: MutableState<Long?>,
    private val conflict: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val model: DemoModel,
    private val companion: Companion,
    private val refreshing: MutableState<Boolean>,
    private val savedEditor: MutableState<String>,
    private val error: MutableState<String?>
) {
    /**
     * The operator invoke lets the caller use an instance like a composable function inside the
     * box's content lambda.
     */
    @Composable
    operator fun invoke(pullToRefreshBox: BoxScope) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Saved memory updates automatically after every 20 new messages in this chat.")
            // Any edit clears status, so an earlier save message does not stay on screen beside
            // unsaved text.
            OutlinedTextField(
                value = editor.value,
                onValueChange = { editor.value = it; status.value = null },
                modifier = Modifier.fillMaxWidth().height(editorHeight.dp),
                enabled = !busy.value,
                placeholder = { Text("One detail per line") },
                isError = !valid,
            )
            // The length warning takes priority whenever any single bullet is too long. Otherwise
            // the hint shows the count against the limit, for example 3 bullets gives "3/limit
            // details". An over-limit count is not flagged here; only valid disables Save.
            Text(
                if (bullets.any { it.length > MemoryBulletLength }) {
                    "Shorten each detail to $MemoryBulletLength characters or fewer."
                } else {
                    "${bullets.size}/$MemoryBulletLimit details · One per line · $MemoryBulletLength characters per detail"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Both actions stay disabled until a revision is known, while work is running, and
            // after a conflict has been flagged.
            val canSend = revision.value != null && !busy.value && !conflict.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Save sends the current bullets, unlike the refresh path, which sends
                // none.
                Button(onClick = { scope.launch { updateSavedMemory(model, companion, busy, refreshing, editor, savedEditor, error, status, revision, conflict, bullets) } }, enabled = valid && canSend) {
                    Text("Save")
                }
                // Delete is disabled under the same conditions as Save but ignores valid, so it
                // stays available while the text is invalid.
                TextButton(onClick = { confirmDelete.value = true }, enabled = canSend) {
                    SavedMemoryDeleteLabel(canSend)
                }
            }
            // The bar shows while busy, except when refreshing is set, so a refresh does not add
            // this bar.
            if (busy.value && !refreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            status.value?.let { Text(it) }
            // Status and error are independent, so both lines can show at once.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
