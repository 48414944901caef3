/*
 * Carries a single product identifier as a kotlinx-serializable request body.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NativePurchasePrepareBody(val productId: String)
