package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Body de la demande de copie de repas de `from` vers `to`, identifiée par
 * `requestId`.
 */
@Serializable
data class CopyMealsBody(
    val requestId: String,
    val from: String,
    val to: String,
)
