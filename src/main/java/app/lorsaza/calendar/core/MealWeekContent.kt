/*
 * Renders a week of meal planning as a horizontally scrollable grid: a header row for the given
 * dates, then one row per entry of calendarMealSlots with one tappable cell per date. The
 * reference flag picks between two layouts: a fixed-height table whose slot rows share that
 * height, with large day names and today highlighted, or a compact layout with bold
 * locale-formatted dates. Each cell finds its records in mealCells by date text and slot, and
 * tapping it sends onEdit a "meal" draft carrying that date and slot.
 */
package app.lorsaza.calendar.core

import android.text.format.DateFormat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun BoxWithConstraintsScope.MealWeekContent(
  reference: Boolean, tableHeight: Dp, dates: List<LocalDate>, locale: Locale, today: LocalDate,
  presentation: CalendarPresentationPolicy.Resolved, mealCells: Map<Pair<String, String>, List<CalendarRecord>>,
  onEdit: (String, CalendarRecord?, JsonObject?) -> Unit, writable: Boolean, pending: Set<String>,
) {
  val slotWidth = if (reference) 38.dp else 102.dp
  // Each of the seven day columns gets an equal share of the width left after the slot column, but
  // never less than the minimum. For example, with maxWidth 800dp in the compact layout, (800 -
  // 102) / 7 ≈ 99.7dp is raised to 105dp, so the grid is 837dp wide and scrolls horizontally.
  val column = ((maxWidth - slotWidth) / 7f).coerceAtLeast(if (reference) 118.dp else 105.dp)
  Column(
    Modifier.horizontalScroll(rememberScrollState()).width(slotWidth + column * 7f).then(if (reference) Modifier.height(tableHeight) else Modifier),
    verticalArrangement = Arrangement.spacedBy(if (reference) 7.dp else 5.dp),
  ) {
    Row(Modifier.heightIn(min = if (reference) 52.dp else 32.dp), verticalAlignment = Alignment.CenterVertically) {
      // Offsets the header by the slot-label column so each date sits above its own cells.
      Spacer(Modifier.width(slotWidth))
      dates.forEach { date ->
        if (reference) Row(
          Modifier.width(column),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center,
        ) {
          Text(date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), fontSize = 22.sp, fontWeight = FontWeight.Medium)
          Spacer(Modifier.width(3.dp))
          // Only today's date gets the accent background; other dates stay transparent.
          Surface(shape = RoundedCornerShape(24.dp), color = if (date == today) CalendarDesign.accent else Color.Transparent) {
            DisplayMealWeekDateContent(date, presentation, today)
          }
        } else Text(
          date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "EEEd"), locale)),
          Modifier.width(column).padding(8.dp),
          fontWeight = FontWeight.Bold,
        )
      }
    }
    // In the reference layout each slot row takes an equal share of the fixed table height. In the
    // compact layout rows size to their content.
    calendarMealSlots.forEachIndexed { slotIndex, slot ->    Row(Modifier.then(if (reference) Modifier.weight(1f) else Modifier), verticalAlignment = Alignment.CenterVertically) {
      val slotLabel = calendarDomainText("mealSlot", slot)
      if (reference) Box(Modifier.width(slotWidth).fillMaxHeight(), contentAlignment = Alignment.Center) {
        // Chinese labels are stacked one character per line; others are rotated.
        if (presentation.locale.startsWith("zh")) Text(slotLabel.toCharArray().joinToString("\n"), color = CalendarDesign.muted, fontSize = 16.sp, textAlign = TextAlign.Center)
        else Text(slotLabel, Modifier.rotate(-90f).wrapContentSize(unbounded = true), color = CalendarDesign.muted, fontSize = 15.sp, maxLines = 1)
      } else Text(slotLabel, Modifier.width(slotWidth).padding(6.dp), fontWeight = FontWeight.Medium)
      dates.forEach { date ->
        val dateText = date.toString()
        // The key uses LocalDate.toString, the ISO yyyy-MM-dd form, paired with the slot. A
        // missing key yields an empty list, so the cell still renders.
        val notes = mealCells[dateText to slot].orEmpty()
        // The lambda is kept across recompositions until onEdit, date or slot changes. The same
        // instance serves as the cell's click handler and is passed on to MealCellContent.
        val open = remember(onEdit, date, slot) {
          {
            onEdit("meal", null, buildJsonObject {
              put("date", date.toString())
              put("slot", slot)
            })
          }
        }
        // Colours are picked by slot position, so calendarMealSlots must have at most four entries
        // or this lookup throws. The two layouts assign the pastels in different orders.
        val pastelBackground = if (reference) listOf(CalendarDesign.palePink, CalendarDesign.palePurple, CalendarDesign.paleGreen, CalendarDesign.paleBlue)[slotIndex]
          else listOf(CalendarDesign.paleBlue, CalendarDesign.paleGreen, CalendarDesign.palePink, CalendarDesign.palePurple)[slotIndex]
        Surface(
          onClick = open,
          modifier = Modifier.width(column).padding(horizontal = 3.dp).then(if (reference) Modifier.fillMaxHeight() else Modifier.heightIn(min = 58.dp))
            .testTag("collaboration-meal-add-$date-$slot")
            .calendarDescription("Add {0}", listOf(slotLabel + " · " + CalendarPresentationPolicy.civilDate(date.toString(), presentation.locale))),
          enabled = writable,
          shape = RoundedCornerShape(if (reference) 14.dp else 10.dp),
          color = pastelBackground,
        ) {
          MealCellContent(reference, notes, writable, open, onEdit, pending)
        }
      }
    } }
  }
}
