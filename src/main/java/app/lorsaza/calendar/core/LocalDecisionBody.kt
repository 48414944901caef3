package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Request body carrying a decision and an optional email; a null email is left out when encoding. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LocalDecisionBody(
    val decision: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val email: String? = null
)
