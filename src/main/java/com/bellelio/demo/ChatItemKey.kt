package com.bellelio.demo

/**
 * Lazy-list key lookup for the chat items: passes each index and its item to the key function.
 */
class ChatItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  /**
   * An index outside items throws before key is called.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Looks the item up at call time; an index outside items throws IndexOutOfBoundsException.
 */
private fun <T : Any> chatItemKey(items: List<T>, key: (T) -> Any?): (Int) -> Any? =
    { index -> key(items[index]) }
