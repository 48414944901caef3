/*
 * Serializable record of a flow's id, provider, status and expiry, plus optional connection,
 * error, authorization URL and surface fields whose nulls are encoded differently per field.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is part of kotlinx.serialization's experimental API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationFlow(
    val id: String,
    val provider: String,
    val status: String,
    val expiresAt: String,
    // Always written, even when null.
    @EncodeDefault val connectionId: String? = null,
    @EncodeDefault val errorCode: String? = null,
    @EncodeDefault val errorMessage: String? = null,
    // Only written when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val authorizationURL: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val surface: String? = null,
)
