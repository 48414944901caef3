/*
 * Supplies the ordering key for collaborative calendar records and the Compose modifiers for
 * long-press drag reordering, swipe-left removal and accessible reordering of list items. Items
 * that share one `centers` map each write their own axis centre into it, and when a drag ends that
 * map decides which item was passed over. `calendarDisplayReorder` puts the drag gesture and
 * accessibility actions together and sends both to `CalendarDisplayOrder.move`, which is stored in
 * private shared preferences under a key built from the prefix and section.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonPrimitive

/**
 * Sorts by the derived key first and falls back to `id`, so records with equal keys still get a
 * fixed order.
 */
internal val calendarCollaborationOrder = compareBy<CalendarRecord>(::calendarCollaborationOrderKey)
    .thenBy(CalendarRecord::id)

/**
 * A stored string `orderKey` takes priority over any derived key.
 */
internal fun calendarCollaborationOrderKey(record: CalendarRecord): String {
    (record.data["orderKey"] as? JsonPrimitive)?.content?.let { return it }
    val id = record.id.replace("-", "") + "8"
    // List records are ordered by id alone and skip the completion, category and title parts.
    if (record.kind == "list") return id
    // "3" sorts before "b" as a plain string, so records not marked completed come before
    // completed ones.
    val completed = if (record.data["completed"] == JsonPrimitive(true)) "b" else "3"
    return completed +
        calendarCollaborationOrderKeyPart(record, "category") +
        calendarCollaborationOrderKeyPart(record, "title") +
        id
}

// Encodes each character as a fixed-width hex code so the text sorts as plain string keys.
private fun calendarCollaborationOrderKeyPart(record: CalendarRecord, key: String): String =
    buildString {
        // Each character becomes `code + 1` in five hex digits, so "A" (65) becomes "00042"; the
        // +1 keeps every character above the "00000" terminator.
        CalendarCollaborationPolicy.text(record.data, key).forEach { character ->
            append((character.code + 1).toString(16).padStart(5, '0'))
        }
        // The terminator sorts below any encoded character, so a text that is a prefix of another,
        // like "Ab" and "Abc", sorts first.
        append("00000")
    }

@Composable
internal fun Modifier.calendarListReorder(
    id: String,
    ids: List<String>,
    centers: MutableMap<String, Float>,
    horizontal: Boolean,
    enabled: Boolean,
    onMove: (String, Boolean) -> Unit,
): Modifier {
    // Reordering needs at least two items, so the modifier is returned unchanged otherwise.
    if (!enabled || ids.size < 2) return this
    // Drag state is keyed on id and axis, so a different item or orientation starts from zero.
    val dragDistance = remember(id, horizontal) { mutableFloatStateOf(0f) }
    val isDragging = remember(id, horizontal) { mutableStateOf(false) }
    // The pointer block restarts only when `id`, `ids` or `horizontal` change, so it reads this
    // value to call the latest `onMove`.
    val currentOnMove by rememberUpdatedState(onMove)
    return this
        .onGloballyPositioned { coordinates ->
            val position = coordinates.positionInRoot()
            // Every item writes its centre along the drag axis, in root coordinates, into the
            // shared map that other items read when their own drag ends.
            centers[id] = if (horizontal) {
                position.x + coordinates.size.width / 2f
            } else {
                position.y + coordinates.size.height / 2f
            }
        }
        .zIndex(if (isDragging.value) 1f else 0f)
        .graphicsLayer {
            // The item follows the finger visually, while its layout slot stays where it was until
            // `onMove` reorders the list.
            if (horizontal) translationX = dragDistance.floatValue else translationY = dragDistance.floatValue
        }
        .pointerInput(id, ids, horizontal) {
            // The centre is taken when the drag starts, and the passed-over range is measured from
            // there.
            var startCenter = 0f
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    startCenter = centers[id] ?: 0f
                    isDragging.value = true
                },
                onDragEnd = {
                    val forward = dragDistance.floatValue > 0f
                    val endCenter = startCenter + dragDistance.floatValue
                    val target = ids
                        .filter { candidate ->
                            centers[candidate]?.let { center ->
                                candidate != id && if (forward) {
                                    // Picks the farthest item passed. With start 100 and drag +130
                                    // (end 230), items at 160 and 220 both qualify and 220 is the
                                    // target. A zero drag counts as backward and matches nothing.
                                    center > startCenter && center <= endCenter
                                } else {
                                    center < startCenter && center >= endCenter
                                }
                            } == true
                        }
                        .let { candidates -> if (forward) candidates.maxByOrNull(centers::getValue) else candidates.minByOrNull(centers::getValue) }
                    dragDistance.floatValue = 0f
                    isDragging.value = false
                    target?.let { currentOnMove(it, forward) }
                },
                onDragCancel = {
                    dragDistance.floatValue = 0f
                    isDragging.value = false
                },
                onDrag = { change, amount ->
                    change.consume()
                    dragDistance.floatValue += if (horizontal) amount.x else amount.y
                },
            )
        }
}

@Composable
internal fun Modifier.calendarItemRemoveGesture(
    id: String,
    enabled: Boolean,
    onRemove: () -> Unit,
): Modifier {
    if (!enabled) return this
    val dragDistance = remember(id) { mutableFloatStateOf(0f) }
    val currentOnRemove by rememberUpdatedState(onRemove)
    return this
        .graphicsLayer { translationX = dragDistance.floatValue }
        .pointerInput(id) {
            // Removal needs a leftward drag of 56dp, and the drag is clamped to between -84dp and
            // 0, so dragging right does nothing.
            val threshold = 56.dp.toPx()
            detectHorizontalDragGestures(
                onDragEnd = {
                    val remove = dragDistance.floatValue <= -threshold
                    dragDistance.floatValue = 0f
                    if (remove) currentOnRemove()
                },
                onDragCancel = { dragDistance.floatValue = 0f },
                onHorizontalDrag = { change, amount ->
                    change.consume()
                    dragDistance.floatValue = (dragDistance.floatValue + amount)
                        .coerceIn(-threshold * 1.5f, 0f)
                },
            )
        }
}

@Composable
internal fun rememberCalendarDisplayOrder(prefix: String?, section: String): CalendarDisplayOrder? {
    // With no prefix there is no stored order, and `calendarDisplayReorder` then leaves the item
    // unchanged.
    if (prefix == null) return null
    val context = LocalContext.current
    // The same preferences-backed instance is kept across recompositions, and each section gets
    // its own key.
    return remember(prefix, section, context) {
        CalendarDisplayOrder(
            context.getSharedPreferences("calendar-display-view", Context.MODE_PRIVATE),
            "$prefix:order:$section",
        )
    }
}

@Composable
internal fun Modifier.calendarDisplayReorder(
    order: CalendarDisplayOrder?,
    ids: List<String>,
    id: String,
    label: String,
    centers: MutableMap<String, Float>,
    horizontal: Boolean,
): Modifier {
    if (order == null || ids.size < 2) return this
    val index = ids.indexOf(id)
    val moveUp = calendarText("Move {0} up", listOf(label))
    val moveDown = calendarText("Move {0} down", listOf(label))
    // The drag target and its direction go straight to `move` together with the current `ids`.
    return calendarListReorder(id, ids, centers, horizontal, true) { target, forward -> order.move(ids, id, target, forward) }
        .semantics {
            // Mirrors the drag for accessibility services: the previous item is moved to backward,
            // the next forward, and `true` reports the action as handled.
            customActions = buildList {
                ids.getOrNull(index - 1)?.let { target ->
                    add(CustomAccessibilityAction(moveUp) {
                        order.move(ids, id, target, false)
                        true
                    })
                }
                ids.getOrNull(index + 1)?.let { target ->
                    add(CustomAccessibilityAction(moveDown) {
                        order.move(ids, id, target, true)
                        true
                    })
                }
            }
        }
}
