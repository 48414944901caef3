package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Résultat de la copie de repas : nombre de fiches copiées (`copied`) et
 * ignorées (`skipped`).
 */
@Serializable
data class CopyMealsResult(
    val copied: Long,
    val skipped: Long,
)
