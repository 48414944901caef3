/*
 * Serializable result whose single boolean field reports a revoked state.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class RevokedResult(val revoked: Boolean)
