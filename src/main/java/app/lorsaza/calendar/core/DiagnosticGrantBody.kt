/*
 * Serializable body that carries a single grant identifier as its only field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticGrantBody(val grantId: String)
