/*
 * Holds a calendar event series' metadata as a kotlinx-serializable value: startAt and endAt are
 * always encoded, even when null, while the writeback, external and classification fields are
 * dropped whenever they hold their null default.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental serialization API, so this opt-in is required for it to compile.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EventSeriesInfo(
    val calendarId: String,
    val createdByMemberId: String,
    @EncodeDefault
    val startAt: String? = null,
    @EncodeDefault
    val endAt: String? = null,
    val editable: Boolean,
    val createdByDeviceId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val writebackStatus: String? = null,
    val writebackError: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val externalFrom: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val externalThrough: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val externalTimeZone: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val classifications: List<EventClassification>? = null,
)
