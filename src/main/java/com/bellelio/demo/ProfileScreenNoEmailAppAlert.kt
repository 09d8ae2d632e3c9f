/*
 * Shows a fixed snackbar, suspending until the snackbar is dismissed.
 */
package com.bellelio.demo

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoEmailAppAlert(alerts: SnackbarHostState) {
    alerts.showSnackbar("No email app is available.")
}
