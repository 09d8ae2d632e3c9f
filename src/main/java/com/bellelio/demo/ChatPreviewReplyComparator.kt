/*
 * Sorts chat previews by reply time, newest first.
 */
package com.bellelio.demo

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ChatPreviewReplyComparator : Comparator<ChatPreview> {
    override fun compare(a: ChatPreview, b: ChatPreview): Int {
        // A missing reply counts as 0, so it sorts last.
        return compareValues(b.reply?.sentAt ?: 0L, a.reply?.sentAt ?: 0L)
    }
}
