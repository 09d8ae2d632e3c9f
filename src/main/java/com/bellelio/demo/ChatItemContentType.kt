package com.bellelio.demo

/**
 * Lazy-list content type lookup for the chat items: every item gets the default null content type.
 */
class ChatItemContentType(private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Out-of-range indexes throw here rather than silently getting null.
    items[index]
    return null
  }
}

/**
 * Looks the item up at call time; an index outside items throws IndexOutOfBoundsException.
 */
internal fun <T : Any> chatContentType(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { index -> contentType(items[index]) }
