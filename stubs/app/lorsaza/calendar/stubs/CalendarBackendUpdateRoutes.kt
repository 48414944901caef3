// Stand-in for the update server (CalendarUpdatePolicy.FEED, https://www.lorsaza.app): the release feed, computed from the releases a test published in CalendarBackendState, and the published APK files.
package app.lorsaza.calendar.stubs

import app.lorsaza.calendar.core.CalendarUpdateRelease
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal fun CalendarBackendRoutes.updateRoutes(c: StandInCall): StandInReply? {
    if (c.host?.substringBefore(':') !in setOf("www.lorsaza.app", "lorsaza.app")) return null
    c.on("GET", "downloads/android/calendar-release.json")?.let {
        // Each entry is the release as the app stores it, with the file's name and path beside it.
        val apps = s.updateReleases.values.map { release ->
            val name = release.url.substringAfterLast('/')
            JsonObject(Json.encodeToJsonElement(CalendarUpdateRelease.serializer(), release).jsonObject +
                mapOf("filename" to JsonPrimitive(name), "path" to JsonPrimitive("/downloads/android/$name")))
        }
        return StandInReply(200, JsonObject(mapOf("apps" to JsonArray(apps))).toString())
    }
    c.on("GET", "downloads/android/*")?.let { (name) ->
        val file = s.updateFiles[name] ?: throw StandInError(404, "not_found", "No file $name.")
        return StandInReply(200, "", mapOf("Content-Type" to "application/vnd.android.package-archive"), file)
    }
    throw StandInError(404, "not_found", "The update server serves no ${c.segments.joinToString("/")}.")
}
