/*
 * Serializable record pairing an integration id with its state text.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class IntegrationResolveResult(val id: String, val state: String)
