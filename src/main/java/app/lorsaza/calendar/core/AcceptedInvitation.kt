/*
 * Serializable value holding a single householdId string, encoded and decoded by
 * kotlinx.serialization.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable data class AcceptedInvitation(val householdId: String)
