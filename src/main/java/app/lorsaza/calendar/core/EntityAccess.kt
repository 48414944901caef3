/*
 * Serializable access flags for one entity, keyed by id: readable, editable and deleted must
 * always be given, while revision and classifiable default to null and are then left out of the
 * encoded form.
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
public data class EntityAccess(
    val id: String,
    val readable: Boolean,
    val editable: Boolean,
    val deleted: Boolean,
    // Written only when set, regardless of the format's encodeDefaults setting
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val revision: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val classifiable: Boolean? = null,
)
