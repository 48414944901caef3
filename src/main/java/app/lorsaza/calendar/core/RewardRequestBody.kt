/*
 * Serializable request body naming a reward by id and revision for one member, with an optional
 * mode.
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
data class RewardRequestBody(
    val id: String,
    val requestId: String,
    val memberId: String,
    val rewardRevision: Long,
    // Left out of the encoded body when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mode: String? = null,
)
