/*
 * Serializable pair of id and state strings, compared by value as a data class.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingPending(val id: String, val state: String)
