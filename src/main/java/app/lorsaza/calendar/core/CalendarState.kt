/*
 * Immutable calendar state in which every field defaults to null, empty, false or zero, so
 * CalendarState() is a valid starting value and changes are made by copying with new values.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonObject

data class CalendarState(
    val user: CalendarUser? = null,
    val households: List<Household> = emptyList(),
    val snapshot: Snapshot? = null,
    val occurrences: List<Occurrence> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val offline: Boolean = false,
    val pending: Int = 0,
    val pairing: CalendarDisplayPairing? = null,
    val paired: Boolean = false,
    val ledger: List<JsonObject> = emptyList(),
    val icsPreview: JsonObject? = null,
    val integrations: IntegrationList? = null,
    // Changes a display without edit rights asked for, waiting for a parent's approval.
    val pendingChanges: List<JsonObject> = emptyList(),
)
