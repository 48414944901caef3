/*
 * Sends one HTTP request for the calendar model and decodes the reply with the caller's read
 * function. It picks a client by the path's last segment and adds bearer, user and parent-grant
 * headers. On a 401 that qualifies for refresh, readOrRefresh returns null. run then posts the
 * refresh token to auth/refresh, stores the new session in the vault, and calls model.requestData
 * again with refresh off. checkIdentity compares the captured epoch and identity with the
 * model before and after every response, so a sign-out or account switch mid-flight throws
 * ScopeChanged instead of returning stale data.
 */
package app.lorsaza.calendar.core

import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

internal class CalendarModelRequestCall(
    val epoch: Long,
    val model: CalendarModel,
    val path: String,
    val credential: String?,
    val device: Boolean,
    val owner: CalendarSession?,
    val method: String,
    val body: JsonElement?,
    val read: (ResponseBody?) -> Any?,
    val identity: String?,
    val retry: Boolean,
) {
    suspend fun run(): Any? {
        // A request built under an older generation is rejected before any network work.
        if (epoch != model.generation) throw CalendarModel.ScopeChanged()
        val request = okhttp3.Request.Builder()
            .url(model.base + path)
            .header("Accept", "application/json")
            .header("Accept-Language", app.lorsaza.calendar.core.CalendarLocalization.currentLocale)
        credential?.let { request.header("Authorization", "Bearer $it") }
        if (!device) owner?.user?.id?.let { request.header("x-calendar-user", it) }
        // The grant goes only to user requests made before parentExpires, on the parent household
        // or a path under it; with parentFamily "f1", "households/f1" and "households/f1/events"
        // match but "households/f10" does not.
        if (!device && model.parentExpires > System.currentTimeMillis() && model.parentFamily != null && (path.startsWith("households/${model.parentFamily}/") || path == "households/${model.parentFamily}")) {
            model.parentToken?.let { request.header("x-calendar-parent-grant", it) }
        }
        val mediaType = "application/json".toMediaType()
        // GET carries no body, while any other method with a null body sends an empty JSON object
        // "{}".
        val requestBody = if (method == "GET") null else (body ?: kotlinx.serialization.json.buildJsonObject {}).toString().toRequestBody(mediaType)
        request.method(method, requestBody)
        val longPoll = path.endsWith("/watch")
        // Any query string is cut off first, so "households/h1/event-suggestion?x=1" yields
        // "event-suggestion".
        val operation = path.substringBefore('?').substringAfterLast('/')
        val callClient = when (operation) {
            "watch" -> model.watchClient
            "event-suggestion", "event-transcript" -> model.assistantClient
            else -> model.client
        }
        val call = callClient.newCall(request.build())
        // Billing confirm and restore calls get a whole-call timeout of 55 seconds.
        if (path.endsWith("/billing/native/confirm") || path.endsWith("/billing/restore")) {
            call.timeout().timeout(55, TimeUnit.SECONDS)
        }
        // Device requests skip the refresh path entirely and any failure goes straight to
        // readResponse.
        if (device) return call.readCancellableResponse { readResponse(device, read, epoch, model, identity, it) }
        val result = if (longPoll || callClient === model.assistantClient) {
            call.readCancellableResponse { readOrRefresh(retry, path, model, device, read, epoch, identity, it) }
        } else {
            // Other calls run blocking, and use closes the response after it is read.
            call.execute().use { readOrRefresh(retry, path, model, device, read, epoch, identity, it) }
        }
        if (result != null) return result
        // The session expired: refresh it once, then repeat the request without another refresh.
        checkIdentity(epoch, model, identity, device)
        // If the refresh token disappeared after the 401, the scope is treated as changed.
        val refreshToken = model.session?.refreshToken ?: throw CalendarModel.ScopeChanged()
        val refreshBody = kotlinx.serialization.json.buildJsonObject {
            put("refreshToken", kotlinx.serialization.json.JsonPrimitive(refreshToken))
        }
        // With refresh = false, a 401 from auth/refresh cannot start another refresh.
        val refreshJson = model.request("auth/refresh", "POST", refreshBody, refresh = false) as JsonElement
        // The identity is checked again because the refresh call suspends and the user may have
        // changed meanwhile.
        checkIdentity(epoch, model, identity, device)
        model.session = model.json.decodeFromJsonElement(CalendarSession.serializer(), refreshJson)
        model.vault.put("session", model.json.encodeToString(CalendarSession.serializer().nullable, model.session))
        return model.requestData(path, method, body, auth = true, refresh = false, read = read)
    }
}

private fun checkIdentity(
    epoch: Long,
    model: CalendarModel,
    identity: String?,
    device: Boolean,
) {
    // The identity is the device token for device requests and the session's user id otherwise, so
    // either one changing fails the check.
    if (epoch != model.generation || identity != if (device) model.deviceToken else model.session?.user?.id) throw CalendarModel.ScopeChanged()
}
private fun readResponse(
    device: Boolean,
    read: (ResponseBody?) -> Any?,
    epoch: Long,
    model: CalendarModel,
    identity: String?,
    response: Response,
): Any? {
    checkIdentity(epoch, model, identity, device)
    if (!response.isSuccessful) {
        if (device && response.code in 500..599) {
            // For device 5xx replies, an error body that cannot be parsed becomes a generic
            // request_failed error instead of a parse exception.
            throw runCatching { readError(model, response) }.getOrElse {
                CalendarAPIError(response.code, "request_failed", "Request failed")
            }
        }
        throw readError(model, response)
    }
    // The check runs again after read because reading the body can take long enough for the scope
    // to change.
    return read(response.body).also { checkIdentity(epoch, model, identity, device) }
}

private fun readError(
    model: CalendarModel,
    response: Response,
): CalendarAPIError {
    // A missing body parses as "{}", so the code and message fall back to request_failed and
    // "Request failed".
    val error = model.json.parseToJsonElement(response.body?.string() ?: "{}").jsonObject["error"]?.jsonObject
    return CalendarAPIError(
        response.code,
        error?.get("code")?.jsonPrimitive?.content ?: "request_failed",
        error?.get("message")?.jsonPrimitive?.content ?: "Request failed",
    )
}

// Returns null when the session should be refreshed and the request retried.
private fun readOrRefresh(
    retry: Boolean,
    path: String,
    model: CalendarModel,
    device: Boolean,
    read: (ResponseBody?) -> Any?,
    epoch: Long,
    identity: String?,
    response: Response,
): Any? = if (response.code == 401 && retry && !path.startsWith("auth/") && model.session?.refreshToken != null) {
    null
} else {
    readResponse(device, read, epoch, model, identity, response)
}
