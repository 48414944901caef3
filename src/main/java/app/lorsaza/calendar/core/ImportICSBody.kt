/*
 * Serializable body naming an ICS import source, with an optional request id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Opt-in needed because EncodeDefault is an experimental API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ImportICSBody(
    val source: String,
    // Left out of the encoded output when it is null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val requestId: String? = null,
)
