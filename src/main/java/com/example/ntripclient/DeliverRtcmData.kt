/*
 * Passes received RTCM bytes and their valid length to the callback.
 */
package com.example.ntripclient

suspend fun deliverRtcmData(
    onRtcmDataReceived: (ByteArray, Int) -> Unit, rtcmData: ByteArray, bytesRead: Int
) {
    onRtcmDataReceived(rtcmData, bytesRead)
}
