package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

// Reply listing the writes a batch produced.
@Serializable
data class IntegrationWrites(
    val writes: List<IntegrationWrite>,
)
