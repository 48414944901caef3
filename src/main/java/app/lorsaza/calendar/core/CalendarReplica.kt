/*
 * Holds one household's calendar state for serialization: a server snapshot with its sync
 * position, a local outbox of operations, drafts, notices, per-record versions and occurrences
 * inside a date window. Fields without defaults must always be given and are always encoded.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental, so the opt-in is needed. Mode.NEVER leaves a property out of the
 * output while it is null. Plain EncodeDefault writes lastSyncedAt and the window bounds even when
 * they are null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CalendarReplica(
    val version: Long,
    val householdId: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val snapshot: Snapshot? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cursor: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val epoch: String? = null,
    val accessRevision: Long,
    @EncodeDefault
    val lastSyncedAt: String? = null,
    val outbox: List<LocalOperation>,
    val drafts: List<CalendarDraft>,
    val notices: List<String>,
    val recordVersions: Map<String, Long>,
    val occurrences: List<Occurrence>,
    @EncodeDefault
    val windowFrom: String? = null,
    @EncodeDefault
    val windowThrough: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val presentationDraft: PresentationDraft? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weatherPlaceDraft: WeatherPlaceDraft? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val weather: WeatherForecast? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val dashboardMember: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val checkedAt: String? = null,
)
