/*
 * Holds optional paging parameters (a member id, a cursor to read before and a size limit),
 * serialized so that an all-null query encodes with no fields.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RewardLedgerQuery(
    // Null fields are left out of the encoded form.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val memberId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val before: RewardCursor? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val limit: Long? = null,
)
