/*
 * Serializable body holding only an intentId string, encoded as one field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NativePurchaseCancelBody(val intentId: String)
