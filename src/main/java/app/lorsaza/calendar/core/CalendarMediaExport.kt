package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/** Media-management export; the first four lists are required, the rest are optional and omitted when null. */
@Serializable
data class CalendarMediaExport(
    val originals: List<CalendarMediaOriginalExport>,
    val playback: List<MediaHistoryItem>,
    val delivery: List<MediaDeliveryItem>,
    val displays: List<MediaDeviceSettingsResult>,
    val targets: List<CalendarMediaTargetExport>? = null,
    val appearances: List<CalendarMediaPresentationExport>? = null,
    val trash: List<MediaTrashItem>? = null,
    val retainedOriginals: List<MediaOriginalItem>? = null,
    val withdrawals: List<CalendarMediaWithdrawalExport>? = null,
)
