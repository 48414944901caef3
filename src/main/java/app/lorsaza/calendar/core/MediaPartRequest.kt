/*
 * Serializable record holding just one Long part number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class MediaPartRequest(val partNumber: Long)
