/*
 * Draws the Profile tab as one scrolling column of rows with a snackbar host laid over its bottom
 * edge. Each row either sets a local flag that opens a dialog or an inline form, calls a model
 * setter, or hands off to a callback from the caller. The flags use rememberSaveable, so an open
 * dialog or policy page comes back after recreation, while the snackbar state is only remembered.
 * Choosing a policy returns early with PolicyScreen in place of everything else, so no dialog is
 * drawn until it closes. ProfileRow gives every row the same rounded, clickable layout, with a
 * chevron at the end unless the caller passes another trailing part.
 */
package com.bellelio.demo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The Profile tab: header, account settings, support, policies, sign out and account deletion.
 * Only which dialog or page is open lives here; the profile itself is the model's.
 */
@Composable
fun ProfileScreen(
    model: DemoModel,
    onWallet: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // Read during composition so the email row's click lambda can start an activity with it.
    val context = LocalContext.current
    // Tied to this composition, so a snackbar still being shown is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // Only remembered, not saved, so a queued alert is lost on recreation.
    val alerts = remember { SnackbarHostState() }
    // stringResource is composable, so it is read here and captured, both as the row's subtitle
    // and inside the click lambda, which cannot call it.
    val supportEmail = stringResource(R.string.support_email)
    // Holds "privacy" or "terms", the key handed to PolicyScreen; null shows the profile.
    var policy by rememberSaveable { mutableStateOf<String?>(null) }
    var editingProfile by rememberSaveable { mutableStateOf(false) }
    // Set by the Gender row; GenderDialog clears it through onDismiss, which it calls after a
    // successful save.
    var choosingGender by rememberSaveable { mutableStateOf(false) }
    // Keyed on the number, so a completed change closes the form.
    var changingNumber by rememberSaveable(model.phoneNumber) { mutableStateOf(false) }
    // Only opens the confirmation; deletion itself goes through onDeleteAccount.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // The policy page replaces the profile entirely, as it does on sign-in.
    policy?.let { PolicyScreen(it, onBack = { policy = null }); return }

    // The Box lets the SnackbarHost sit over the scrolling column instead of below its content.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileHeader(model, Modifier.padding(bottom = 8.dp))
            ProfileRow(Glyph.User, "Edit profile", "Name and photo", { editingProfile = true })
            // A null profileGender shows "Not set" in place of an option label.
            ProfileRow(Glyph.Heart, "Gender", model.profileGender?.label ?: "Not set", { choosingGender = true })
            // With no number the subtitle is null and the row shows its title alone; a number is
            // shown with a "+91 " prefix, so 9000000001 reads "+91 9000000001".
            ProfileRow(Glyph.Phone, "Change number", model.phoneNumber?.let { "+91 $it" }, {
                // Closing drops a half-finished change, so sign-in never picks it up later.
                if (changingNumber) model.verification.reset()
                // The same row both opens and closes the form.
                changingNumber = !changingNumber
            })
            // The form appears inline, just below the row, rather than as a dialog.
            if (changingNumber) PhoneVerificationForm(model, changeNumber = true)
            // The row click passes the negation of the current value and the switch passes its new
            // checked state, so both routes set the same value.
            ProfileRow(Glyph.Moon, "Dark mode", if (model.darkMode) "On" else "Off", { model.setDarkModeEnabled(!model.darkMode) }) {
                Switch(checked = model.darkMode, onCheckedChange = model::setDarkModeEnabled)
            }
            ProfileRow(Glyph.Coin, "Wallet", "Coins and subscription", onWallet)
            ProfileRow(Glyph.Mail, "Contact support", supportEmail, {
                // ACTION_SENDTO with a mailto: URI asks for an app that sends email, with the
                // subject already filled in.
                val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$supportEmail"))
                    .putExtra(Intent.EXTRA_SUBJECT, "FeloChat support")
                // When no app can take the intent, startActivity throws ActivityNotFoundException.
                try {
                    context.startActivity(email)
                } catch (e: ActivityNotFoundException) {
                    // showNoEmailAppAlert is launched in the scope because the click handler
                    // cannot suspend.
                    scope.launch { showNoEmailAppAlert(alerts) }
                }
            })
            // Setting the key makes the next composition return early with the policy page.
            ProfileRow(Glyph.Shield, "Privacy Policy", null, { policy = "privacy" })
            ProfileRow(Glyph.Document, "Terms & Conditions", null, { policy = "terms" })
            // Signing out goes straight to the caller's callback with no confirmation, unlike
            // deletion.
            ProfileRow(Glyph.SignOut, "Sign out", null, onSignOut)
            TextButton(onClick = { confirmDelete = true }) {
                Text("Delete account", color = MaterialTheme.colorScheme.error)
            }
            // A failed deletion or other account error stays until dismissed.
            model.accessError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::clearAccountError) { Text("Dismiss") }
            }
        }
        // Placed after the column, so it draws on top of it.
        SnackbarHost(alerts, Modifier.align(Alignment.BottomCenter))
    }

    // The dialogs are composed outside the Box, and each gets a callback that clears only its own
    // flag.
    if (editingProfile) EditProfileDialog(model, onDismiss = { editingProfile = false })
    // With onboarding false, GenderDialog can be dismissed by back or an outside tap and labels
    // its second button Cancel.
    if (choosingGender) GenderDialog(model, onboarding = false, onDismiss = { choosingGender = false })
    if (confirmDelete) {
        // Tapping outside or Cancel only clears the flag; the confirm button comes from
        // ProfileScreenCloseButton, which is given both that close action and onDeleteAccount.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                ProfileScreenCloseButton(close = { confirmDelete = false }, onDelete = onDeleteAccount) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete your account?") },
            text = { Text("Your account and everything saved with it are removed. This can’t be undone.") },
        )
    }
}

/**
 * Shared row layout: a peach glyph, a bold title, an optional muted subtitle and a trailing slot.
 */
@Composable
private fun ProfileRow(
    glyph: Glyph,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = { Symbol(Glyph.Chevron, Muted, 18) },
) {
    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padded area is part of the touch target and the ripple stays inside the clip.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Panel).border(1.dp, Line, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(glyph, Peach, 22)
        // weight(1f) gives the text every width the glyph and trailing part leave, pushing the
        // trailing part to the end.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // A null subtitle leaves the title on its own line.
            subtitle?.let { Text(it, color = Muted, fontSize = 12.sp) }
        }
        trailing()
    }
}
