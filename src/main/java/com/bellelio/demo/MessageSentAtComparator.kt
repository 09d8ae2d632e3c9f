/*
 * Orders messages by send time, oldest first; equal times compare as equal.
 */
package com.bellelio.demo

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class MessageSentAtComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.sentAt, b.sentAt)
}
