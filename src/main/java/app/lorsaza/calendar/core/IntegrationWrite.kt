/*
 * Serializable record of one write, with its revision, state, optional error details, a required
 * "mine" JSON object, an optional "external" one, a deletion flag, scope and optional date.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * EncodeDefault is experimental, hence the opt-in; it writes the four nullable fields even when
 * they keep their null default, whatever the Json encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntegrationWrite(
    val id: String,
    val recordId: String,
    val revision: Long,
    val state: String,
    @EncodeDefault val errorCode: String? = null,
    @EncodeDefault val errorMessage: String? = null,
    val mine: JsonObject,
    @EncodeDefault val external: JsonObject? = null,
    val deleted: Boolean,
    val scope: String,
    @EncodeDefault val date: String? = null,
)
