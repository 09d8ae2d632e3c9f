/*
 * Gives every item a null content type, whatever the item is.
 */
package com.bellelio.demo

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
