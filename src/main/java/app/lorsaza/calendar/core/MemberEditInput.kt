/*
 * Serializable payload of name, role and expectedVersion, all required, plus optional color and
 * child.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Null color or child are left out when encoding; the opt-in allows EncodeDefault.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MemberEditInput(
    val name: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val color: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val child: Boolean? = null,
    val expectedVersion: Long,
    val role: String,
)
