package com.bellelio.demo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.SoftwareKeyboardController

/** The attachment button and the dropdown of attachment options it opens. */
internal class AttachmentMenuContent(
  private val keyboard: SoftwareKeyboardController?,
  private val showAttachments: MutableState<Boolean>,
  private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  private val requestedKind: MutableState<AttachmentKind>,
) {
  @Composable
  operator fun invoke() {
    // DropdownMenu places itself against this Box, so TopStart anchors it at the button.
    Box(contentAlignment = Alignment.TopStart) {
      // The lambda is remembered per keyboard controller so IconButton gets a stable onClick. The
      // keyboard is hidden before the menu opens. A null controller skips the hide.
      val open = remember(keyboard) { { keyboard?.hide(); showAttachments.value = true } }
      IconButton(onClick = open) {
        Icon(Icons.Outlined.AttachFile, contentDescription = "Attach")
      }
      // Tapping outside or pressing back clears the flag. The menu's visibility follows that flag
      // alone.
      DropdownMenu(
        expanded = showAttachments.value,
        onDismissRequest = { showAttachments.value = false },
      ) {
        AttachmentMenuItems(picker, showAttachments, requestedKind)
      }
    }
  }
}

/** One entry per attachment kind: it closes the menu and opens the document picker for that type. */
@Composable
private fun AttachmentMenuItems(
  picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  showAttachments: MutableState<Boolean>,
  requestedKind: MutableState<AttachmentKind>,
) {
  AttachmentKind.entries.forEach { kind ->
    DropdownMenuItem(
      text = { Text(kind.label) },
      onClick = {
        showAttachments.value = false
        // Kept for the picker's result, which loads the file as the kind the user asked for.
        requestedKind.value = kind
        picker.launch(arrayOf(kind.mimeType))
      },
    )
  }
}
