package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Fields left at null are never written to the output.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SyncRequest(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val cursor: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val limit: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val probeIds: List<String>? = null
)
