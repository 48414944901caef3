/*
 * Turns OkHttp's callback-based calls into suspending reads, and builds an offline variant of the
 * display state.
 */
package app.lorsaza.calendar.core

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.io.use

private const val connectionUnavailable = "Connection unavailable. Your saved changes remain on this device."
private const val replicaStampLength = 38

internal suspend fun <T> Call.readCancellableResponse(read: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation is closed unread. Otherwise read runs
                // inside use, which closes the response afterwards, and any exception it throws
                // reaches the caller.
                if (continuation.isActive) {
                    continuation.resumeWith(runCatching { response.use(read) })
                } else {
                    response.close()
                }
            }
        })
    }

/**
 * Clears the update token and extras and keeps every other field.
 */
internal fun DisplayState.offlineConfiguration(): DisplayState =
    copy(online = false, updateToken = null, extras = JsonObject(emptyMap()))
