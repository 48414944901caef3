/*
 * Serializable ledger action request whose optional memberId, amount and entryId are omitted from
 * encoded output while null, so only set fields appear.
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
data class LedgerActionBody(
    val id: String,
    val requestId: String,
    val action: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val memberId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val amount: Long? = null,
    val reason: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val entryId: String? = null,
)
