/*
 * Passes an exception's message to the error callback, with a fixed fallback text when the message
 * is null.
 */
package com.example.ntripclient

internal fun reportConnectError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Unknown error")
}
