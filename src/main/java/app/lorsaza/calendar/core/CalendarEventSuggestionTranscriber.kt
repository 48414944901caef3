/*
 * Wraps model.transcribeEventVoice as a suspend function of the audio string, with family and
 * locale fixed.
 */
package app.lorsaza.calendar.core

internal fun CalendarEventSuggestionTranscriber(
    model: CalendarModel,
    family: String,
    locale: String
): suspend (String) -> String = { audio ->
    model.transcribeEventVoice(
        family,
        locale,
        audio
    )
}
