package com.bellelio.demo

/**
 * Looks the item up at call time; an index outside items throws IndexOutOfBoundsException.
 */
internal fun <T : Any> chatContentType(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { index -> contentType(items[index]) }
