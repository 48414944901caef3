package app.lorsaza.calendar.core

/** A typed backend error carrying the HTTP status and the backend's `code`. */
class CalendarAPIError(
    val status: Int,
    val code: String,
    override val message: String,
) : Exception(message)
