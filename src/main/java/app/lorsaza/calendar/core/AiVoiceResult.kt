package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Результат AI-обработки голоса.
 */
@Serializable
data class AiVoiceResult(
    val text: String,
)
