/*
 * The steps of CalendarVoiceInput: idle, asking for the microphone, recording, waiting for the
 * capture to stop, a recording ready to send, sending it, and the transcript to review.
 */
package app.lorsaza.calendar.core

enum class VoicePhase { Idle, Permission, Recording, Processing, Ready, Sending, Review }
