/*
 * Posts a logout for a pending revoke job and returns whether the server answered with success;
 * any thrown error, including a network failure, gives false.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class CalendarModelRevokePendingSuccess(
    val job: JsonElement,
    val model: CalendarModel,
) {
    fun run(): Boolean = runCatching {
        // A bare JSON value is taken as the refresh token itself, while an object may also carry
        // an accessToken.
        val body = if (job is JsonObject) job else JsonObject(mapOf("refreshToken" to job))
        val logoutBody = buildJsonObject {
            // Without a refreshToken, the logout body is just "{}".
            body["refreshToken"]?.let { put("refreshToken", it) }
        }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(model.base + "auth/logout").post(logoutBody)
        // A Bearer header is added only when accessToken is present and has non-null content.
        body["accessToken"]?.jsonPrimitive?.contentOrNull?.let {
            request.header("Authorization", "Bearer $it")
        }
        model.client.newCall(request.build()).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
