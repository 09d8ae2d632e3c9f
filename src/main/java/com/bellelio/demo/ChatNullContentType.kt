/*
 * A content-type lambda that returns null for every item it is given.
 */
package com.bellelio.demo

internal val chatNullContentType: (Any?) -> Any? = { null }
