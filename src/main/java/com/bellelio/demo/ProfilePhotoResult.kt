/*
 * Sealed photo outcomes matched exhaustively: three plain states, or an image with its revision
 * and bytes.
 */
package com.bellelio.demo

sealed interface ProfilePhotoResult {
    data object Unset : ProfilePhotoResult
    data object Unchanged : ProfilePhotoResult
    data object Removed : ProfilePhotoResult
    data class Image(val revision: String, val bytes: ByteArray) : ProfilePhotoResult
}
