package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Null fields are left out of the encoded body.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardQueryBody(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val memberId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val statuses: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val before: RewardCursor? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val limit: Long? = null,
)
