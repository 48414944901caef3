/*
 * Carries a single URL string, serializable through kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationRedirect(val url: String)
