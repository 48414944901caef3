/*
 * Serializable record with the body's request id, expected version and values, plus a status and
 * optional error code.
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
data class PresentationDraft(
    val requestId: String,
    val expectedVersion: Long,
    val values: PresentationValues,
    val status: String,
    // Always written, even when it is null
    @EncodeDefault
    val errorCode: String? = null,

)
