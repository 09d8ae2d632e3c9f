/*
 * An IOException that also carries an HTTP-style status code.
 */
package com.bellelio.demo

import java.io.IOException

class BotApiError(val status: Int, message: String) : IOException(message)
