/*
 * Serializable payload with a required name and optional color and child.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Color and child are left out of encoded output while null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MemberInput(
    val name: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val color: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val child: Boolean? = null,
)
