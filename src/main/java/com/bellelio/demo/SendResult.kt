/*
 * Lists outcomes of a send attempt, from success to blocked cases.
 */
package com.bellelio.demo

enum class SendResult { Sent, NeedsCoins, AttachmentUnavailable, Typing, TooLong }
