/*
 * Pairs an incoming message with its bot id and a dismissal sequence number.
 */
package com.bellelio.demo

data class IncomingBanner(val seq: Long, val bot: String, val message: Message)
