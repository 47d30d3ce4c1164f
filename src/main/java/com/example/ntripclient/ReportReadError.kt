/*
 * Forwards an I/O failure's message to the error callback, after a fixed label.
 */
package com.example.ntripclient

import java.io.IOException

suspend fun reportReadError(onError: (String) -> Unit, e: IOException) {
    onError("Ntrip read error: ${e.message}")
}
