/*
 * Serializable request body sending the chosen ids with a request id and an expected version, plus
 * optional visibility and writable ids.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationSelectionBody(
    val requestId: String,
    val expectedVersion: Long,
    val selectedIds: List<String>,
    // Optional fields are left out of the payload while unset
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val visibility: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val writableIds: List<String>? = null,
)
