package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Body de la demande de suppression de compte, avec sa chaîne de
 * confirmation `confirm`.
 */
@Serializable
data class DeleteAccountBody(
    val confirm: String,
)
