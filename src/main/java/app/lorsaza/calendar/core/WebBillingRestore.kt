/*
 * Serializable record holding a single Long field named queued.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingRestore(val queued: Long)
