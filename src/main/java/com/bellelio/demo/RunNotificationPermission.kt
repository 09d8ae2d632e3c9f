/*
 * Runs the given permission-request callback once, right away, and returns nothing.
 */
package com.bellelio.demo

internal fun runNotificationPermission(askNotificationPermission: () -> Unit) {
    askNotificationPermission()
}
