package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** 期間 from〜through に扱うタスクを取得するための JSON 構造。
 * 省略可能な項目は null のとき出力しない。 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TaskQueryBody(
    val from: String,
    val through: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val status: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val memberId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val limit: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val afterId: String? = null,
)
