/*
 * Lets the signed-in user pick a profile gender in a dialog and reads or writes that choice on the
 * account API over HTTP. The dialog keeps the pending choice, a saving flag and an error text, and
 * on confirm hands the choice to model.updateGender in a coroutine. updateAccountGender and
 * deleteAccountGender both go through genderRequest. genderRequest fetches a Firebase ID token,
 * sends the method with the gender in a header and returns the parsed JSON reply, or throws
 * BotApiError for any status other than 200.
 */
package com.bellelio.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseUser

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The endpoint path is appended straight after this value, so a trailing slash here would double
 * the slash in the URL.
 */
val AccountApiOrigin: String = BuildConfig.BOT_API_URL

/**
 * The gender options offered in onboarding and Profile. Three short labels keep onboarding's chips
 * on one row.
 */
enum class ProfileGender(val label: String, val key: String) {
    /**
     * The key is the form the server sees and the form from() matches, so changing a key stops
     * stored values from mapping back to their option; the label is only displayed.
     */
    Woman("Woman", "woman"),
    Man("Man", "man"),
    NonBinary("Non-binary", "non_binary");

    // Onboarding sends the same value in its body that the gender header carries, so the server
    // stores one form whichever way the gender arrives.
    val apiValue: String get() = key

    /**
     * from("man") gives Man, while from("Man") or from(null) gives null, because matching is on
     * the exact key.
     */
    companion object {
        // Null for a value no option carries, such as an option this build doesn't know.
        fun from(value: String?): ProfileGender? = entries.firstOrNull { it.key == value }
    }
}

/**
 * Returns the gender stored by the server, or throws when the server answers with an unknown option.
 */
suspend fun updateAccountGender(
    account: FirebaseUser,
    gender: ProfileGender,
    onboarding: Boolean,
): ProfileGender {
    // The reply must carry a "gender" string; if it is missing, getString throws a JSONException
    // before the option check below.
    val value = genderRequest(account, "PUT", gender, onboarding).getString("gender")
    return ProfileGender.from(value)
        ?: throw IOException("The server returned an unknown gender option.")
}

/**
 * A 404 from the server counts as success, so clearing a gender that was never stored is not an
 * error; every other failure is rethrown.
 */
suspend fun deleteAccountGender(account: FirebaseUser) {
    try {
        genderRequest(account, "DELETE")
    } catch (e: BotApiError) {
        if (e.status != 404) throw e
    }
}

private suspend fun genderRequest(
    account: FirebaseUser,
    method: String,
    gender: ProfileGender? = null,
    onboarding: Boolean = false,
): JSONObject = withContext(Dispatchers.IO) {
    // getIdToken(false) may return a cached token, and Tasks.await blocks for up to 12 seconds and
    // throws on timeout, which is why this runs on the IO dispatcher rather than the main thread.
    val token = Tasks.await(
        account.getIdToken(false),
        12,
        TimeUnit.SECONDS,
    ).token ?: throw BotApiError(401, "Sign in to continue.")
    val connection = (URL("$AccountApiOrigin/api/app/profile-gender").openConnection()
        as HttpURLConnection)
    try {
        connection.requestMethod = method
        // A redirect is not followed, so a 3xx reply falls into the non-200 branch below as a
        // BotApiError.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        // The gender travels only in this header, never in a body; DELETE passes no gender, so the
        // header is left out.
        gender?.let { connection.setRequestProperty("X-Profile-Gender", it.key) }
        // Under HTTP conditional rules, this asks the server to apply the PUT only when no gender
        // is stored yet; a refusal status is raised below like any other failure.
        if (onboarding) connection.setRequestProperty("If-None-Match", "*")
        val status = connection.responseCode
        // Only 200 is success; any other status, including other 2xx codes, becomes a BotApiError.
        if (status != HttpURLConnection.HTTP_OK) {
            val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
            // For an error body of {"error":"Too many"}, the message becomes "Too many"; a
            // missing, empty, non-JSON or key-less body falls back to the generic text.
            val message = runCatching { JSONObject(body.orEmpty()).getString("error") }.getOrNull()
            throw BotApiError(status, message ?: "Couldn’t save your gender. Try again.")
        }
        // DELETE's reply is parsed here too, so its 200 body must also be a JSON object.
        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        // The connection is released in finally, even when a status check or a parse throws.
        connection.disconnect()
    }
}

@Composable
fun GenderDialog(model: DemoModel, onboarding: Boolean, onDismiss: () -> Unit) {
    // The pending choice starts from the model's current gender and survives recreation; saving
    // uses plain remember because the coroutine scope's jobs are cancelled when the dialog leaves
    // composition.
    var selected by rememberSaveable { mutableStateOf(model.profileGender) }
    var saving by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // During onboarding, or while a save runs, taps outside and back presses are ignored, here and
    // through the properties below.
    AlertDialog(
        onDismissRequest = { if (!onboarding && !saving) onDismiss() },
        title = { Text(if (onboarding) "What’s your gender?" else "Change gender") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()).selectableGroup(),
            ) {
                if (onboarding) {
                    Text(
                        "You can change this later in Profile.",
                        Modifier.padding(bottom = 8.dp),
                        color = Muted,
                    )
                }
                // The whole row is the click target with the radio role, so the RadioButton gets a
                // null onClick and no second target.
                for (option in ProfileGender.entries) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = selected == option,
                                enabled = !saving,
                                role = Role.RadioButton,
                            ) {
                                // Choosing an option clears an earlier save error.
                                selected = option
                                error = null
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        RadioButton(
                            selected = selected == option,
                            onClick = null,
                            enabled = !saving,
                        )
                        Text(option.label)
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selected != null && !saving,
                onClick = {
                    val value = selected ?: return@TextButton
                    saving = true
                    error = null
                    scope.launch {
                        // Only saves made outside onboarding close the dialog here.
                        try {
                            model.updateGender(value, onboarding)
                            if (!onboarding) onDismiss()
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that leaving composition is not shown as
                            // a save error.
                            throw e
                        } catch (e: Exception) {
                            // Only a BotApiError message reaches the user; timeouts, JSON errors
                            // and other exceptions, or a null message, show the generic text.
                            error = (e as? BotApiError)?.message
                                ?: "Couldn’t save your gender. Try again."
                        } finally {
                            // Resetting saving in finally re-enables the controls after both
                            // failure and cancellation.
                            saving = false
                        }
                    }
                },
            ) { Text(if (saving) "Saving…" else if (onboarding) "Continue" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                // During onboarding this button is the only way out, because back and outside taps
                // are off, and it calls the same onDismiss.
                Text(if (onboarding) "Sign out" else "Cancel")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !onboarding,
            dismissOnClickOutside = !onboarding,
        ),
    )
}
