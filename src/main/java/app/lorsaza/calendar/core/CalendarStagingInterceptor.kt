/*
 * Guards OkHttp calls to a Calendar staging server. Requests to the configured origin go out only
 * after a fresh probe of its config endpoint returns success and the staging environment header.
 * Requests to other origins are passed through but may not carry an Authorization header.
 */
package app.lorsaza.calendar.core

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CalendarStagingInterceptor(base: HttpUrl) : Interceptor {
    /**
     * The config URL's scheme, host and port define the trusted origin.
     */
    private val config = base.resolve("config")!!
    private val probe = Request.Builder().url(config).header("X-Lorsaza-Calendar-Staging", "1")
        .header("Cache-Control", "no-cache, no-store").build()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val sameOrigin = request.url.scheme == config.scheme && request.url.host == config.host &&
            request.url.port == config.port
        if (!sameOrigin) {
            if (request.header("Authorization") != null) {
                throw IOException("Calendar credentials require the configured staging origin.")
            }
            return chain.proceed(request)
        }
        // The probe runs on every same-origin call, adding one round trip each time.
        val verified = chain.proceed(probe)
        if (!verified.isSuccessful || verified.header("X-Lorsaza-Calendar-Environment") != "staging") {
            verified.close()
            throw IOException("Could not verify the Calendar staging server.")
        }
        // A GET for the config URL itself reuses the probe response rather than fetching twice.
        if (request.method == "GET" && request.url == config) return verified
        verified.close()
        return chain.proceed(request.newBuilder().header("X-Lorsaza-Calendar-Staging", "1").build())
    }
}
