/*
 * Reads a pairing code from user input and returns the eight-digit code with an optional pairing
 * token. A bare code comes back with a null token. Anything else is parsed as a URI and accepted
 * only when its scheme, host, port, path and query all pass. Every rejection throws
 * IllegalStateException through error with a message the user can read.
 */
package app.lorsaza.calendar.core

import java.net.URI

object CalendarPairing {
    // Accepts a bare eight-digit code or an https pairing link; plain http links are only accepted in debug against a local origin.
    fun parse(
        value: String,
        localOrigin: String = "",
        debug: Boolean = false
    ): Pair<String, String?> {
        val trimmed = value.trim()
        // The input is trimmed first, so surrounding whitespace never causes a rejection.
        if (trimmed.matches(Regex("^[0-9]{8}$"))) return trimmed to null
        // Text that is neither a code nor a parsable URI is rejected here.
        val url = runCatching { URI(trimmed) }.getOrNull()
            ?: error("Enter an eight-digit code or a Calendar pairing link.")
        // An unparsable local origin leaves this null, which turns off the local debug route.
        val local = runCatching { URI(localOrigin) }.getOrNull()
        val network = url.scheme == "https" && url.host in listOf("", "") && url.port == -1
        val localDebug = debug && url.scheme == "http" &&
            local?.scheme == "http" && url.port == local.port &&
            url.host in listOf("", "localhost", "10.0.2.2") &&
            local.host in listOf("", "localhost", "10.0.2.2")
        val values = (url.rawQuery ?: "").split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
        // A key repeated or missing in the query gives null, so the link is rejected.
        fun one(key: String) = values.filter { it.firstOrNull() == key }.singleOrNull()?.getOrNull(1)
        val pair = one("pair")
        val pairing = one("pairing")
        if ((network || localDebug) && url.userInfo == null &&
            url.fragment == null && url.path == "/calendar/app" &&
            values.all { it.firstOrNull() in listOf("pair", "pairing", "") } && one("") == "1" &&
            pair != null && pair.matches(Regex("^[0-9]{8}$")) &&
            pairing != null && pairing.matches(Regex(""))
        ) return pair to pairing
        // Any failed check falls through to this rejection.
        error("This is not a valid Lorsaza Calendar pairing link.")
    }
}
