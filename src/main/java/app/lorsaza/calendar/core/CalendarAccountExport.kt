/*
 * Serializable snapshot of one account with format version, product label, export time, user and
 * households.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccountExport(
    val version: Long,
    val product: String,
    val exportedAt: String,
    val user: CalendarUser,
    val households: List<CalendarHouseholdExport>,
)
