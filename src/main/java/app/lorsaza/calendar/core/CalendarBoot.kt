/*
 * Serializable payload that pairs a CalendarUser with a list of Household entries.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental; decoding input without
 * supportOperator yields null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarBoot(
    val user: CalendarUser,
    val households: List<Household>,
    // Only written when set, regardless of the format's encodeDefaults setting.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val supportOperator: Boolean? = null,
)
