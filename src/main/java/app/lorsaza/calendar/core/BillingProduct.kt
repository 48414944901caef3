/*
 * Serializable billing product record holding ids, provider and period, plus an optional base plan
 * id.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental, so the opt-in is required.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class BillingProduct(
    val id: String,
    val provider: String,
    val productId: String,
    val period: String,
    // Left out of the output whenever it is null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val basePlanId: String? = null,
)
