/*
 * The display's pairing as the setup screen shows it: the code and link a phone claims, and
 * whether a phone has claimed it and the display has confirmed it.
 */
package app.lorsaza.calendar.core

data class CalendarDisplayPairing(
    val code: String,
    val url: String,
    val expiresAt: String,
    val claimed: Boolean = false,
    val householdName: String? = null,
    val claimantName: String? = null,
    val confirmed: Boolean = false,
)
