/*
 * Serializable record of a part's number, byte count, URL, method string and
 * authorization-required flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class MediaPartTarget(val partNumber: Long, val bytes: Long, val url: String, val method: String, val authorizationRequired: Boolean)
