/*
 * Serializable payload pairing a request ID with household settings edits.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EditHouseholdBody(
    val requestId: String,
    val settings: HouseholdEditInput,
)
