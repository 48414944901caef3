package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** 指定期間に扱うタスクの 1 ページぶんの応答。
 * nextId は null でも常に出力する。 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TaskOccurrencePage(
    val records: List<CalendarRecord>,
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val nextId: String? = null,
)
