/*
 * Looks up the item at an index and returns its content type.
 */
package com.bellelio.demo

private class ItemContentTypeAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
