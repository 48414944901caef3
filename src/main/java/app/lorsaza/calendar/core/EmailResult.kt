/*
 * Serializable result holding whether an email was sent, plus an optional local code.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental, so using it needs this opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EmailResult(
    val sent: Boolean,
    // Only written when a code is present
    @EncodeDefault(EncodeDefault.Mode.NEVER) val localCode: String? = null
)
