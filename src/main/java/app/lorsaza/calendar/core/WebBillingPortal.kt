/*
 * Serializable single-field data class carrying a url string, compared by value.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WebBillingPortal(val url: String)
