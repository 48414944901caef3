/*
 * Serializable record pairing a Long part number with an accepted flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class MediaPartReceipt(val accepted: Boolean, val partNumber: Long)
