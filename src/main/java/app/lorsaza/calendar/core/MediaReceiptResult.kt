/*
 * Serializable result holding one required flag, accepted, which has no default, so decoding fails
 * without it.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaReceiptResult(val accepted: Boolean)
