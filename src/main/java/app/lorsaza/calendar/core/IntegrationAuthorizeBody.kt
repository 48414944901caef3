/*
 * Serializable request body that names the provider, surface and request id for an integration
 * authorization, with optional connection id and writable flag.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in covers EncodeDefault, which is experimental; writable, like connectionId, is dropped
 * only while null, so an explicit false is still sent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationAuthorizeBody(
    val provider: String,
    // Omitted from the encoded body while unset.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val connectionId: String? = null,
    val surface: String,
    val requestId: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val writable: Boolean? = null
)
