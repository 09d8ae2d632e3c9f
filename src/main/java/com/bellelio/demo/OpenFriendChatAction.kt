/*
 * When invoked, passes the stored friend to the onChat callback.
 */
package com.bellelio.demo

private class OpenFriendChatAction(
    private val onChat: (Companion) -> Unit,
    private val friend: Companion
) : () -> Unit {
    override fun invoke() = onChat(friend)
}
