/*
 * A kotlinx.serialization data class that wraps a single boolean ok flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NativePurchaseCancelResult(val ok: Boolean)
