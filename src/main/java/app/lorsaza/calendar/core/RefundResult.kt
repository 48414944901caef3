/*
 * Serializable refund outcome: a refunded flag plus a revision number.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RefundResult(val refunded: Boolean, val revision: Long)
