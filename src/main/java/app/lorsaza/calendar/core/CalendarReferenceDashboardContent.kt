/*
 * Lays out a wide dashboard of up to four equal columns of rounded cards, each card shown only
 * when its key appears in the widgets list. The class holds every piece of data and every callback
 * the cards need. Its invoke extension runs inside a BoxWithConstraintsScope so it can read
 * maxWidth. Taps either open a screen through navigate or openCalendar, or set the caller's
 * weatherDetails state. The photos and weather surfaces send long-presses straight to customize.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import kotlin.Pair

/**
 * Holds only the caller's inputs. The two MutableState fields belong to the caller, so writes made
 * here recompose whatever else reads them.
 */
private class CalendarReferenceDashboardContent(
    private val widgets: List<String>,
    private val openCalendar: (LocalDate) -> Unit,
    private val selected: LocalDate,
    private val today: LocalDate,
    private val range: Pair<LocalDate, LocalDate>,
    private val monthEvents: List<Occurrence>,
    private val snapshot: Snapshot,
    private val locale: Locale,
    private val selectedDate: MutableState<String?>,
    private val dayEvents: List<Occurrence>,
    private val records: List<CalendarRecord>,
    private val openEvent: (CalendarRecord, String) -> Unit,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val customize: () -> Unit,
    private val navigate: (String) -> Unit,
    private val lists: List<CalendarRecord>,
    private val items: Map<String, List<CalendarRecord>>,
    private val people: List<MemberProfile>,
    private val chores: List<CalendarRecord>,
    private val model: CalendarModel,
    private val weatherDetails: MutableState<Boolean>,
    private val cachedWeather: WeatherForecast
) {
    /**
     * Needs a BoxWithConstraintsScope receiver because maxWidth comes from that scope.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Narrow screens scroll horizontally instead of squeezing the columns.
        val contentWidth = maxWidth.coerceAtLeast(940.dp)
        // horizontalScroll measures children with unbounded width, so the explicit width gives the
        // weighted columns a finite total to share.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).width(contentWidth).fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every shown column has weight 1f, so the columns split the width equally after the
            // 12dp gaps. With all four shown at 940dp, each is (940 - 36) / 4 = 226dp.
            if ("agenda" in widgets) {
                referenceCard(customize, "Calendar", Modifier.weight(1f).fillMaxHeight(), {openCalendar(selected)}) {
                    agendaContent(today, selected, range, monthEvents, snapshot, locale,
                        selectedDate, dayEvents, records, openEvent, presentation)
                }
            }
            // The column appears when either key is present. If only one card is shown, its 0.5
            // weight is the only weight in the column, so that card fills the whole height.
            if (widgets.any { it == "lists" || it == "meals" }) {
                Column(
                    Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if ("lists" in widgets) {
                        referenceCard(customize, "Lists", Modifier.weight(0.5f).fillMaxWidth(), {navigate("lists")}) {
                            listsContent(lists, items)
                        }
                    }
                    if ("meals" in widgets) {
                        referenceCard(customize, "Meals", Modifier.weight(0.5f).fillMaxWidth(), {navigate("meals")}) {
                            mealsContent(records, today)
                        }
                    }
                }
            }
            // Follows the same rule as the lists and meals column: one surviving card takes the
            // full column height.
            if (widgets.any { it == "tasks" || it == "rewards" }) {
                Column(
                    Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if ("tasks" in widgets) {
                        referenceCard(customize, "Tasks", Modifier.weight(0.5f).fillMaxWidth(), {navigate("tasks")}) {
                            tasksContent(people, chores)
                        }
                    }
                    if ("rewards" in widgets) {
                        referenceCard(customize, "Rewards", Modifier.weight(0.5f).fillMaxWidth(), {navigate("rewards")}) {
                            rewardsContent(people, snapshot, presentation)
                        }
                    }
                }
            }
            // This column is always present because the Members card has no widget check. Its
            // weights sum to 1, and missing cards leave the rest to share the space in proportion.
            // Without photos, Members gets 0.22 / 0.48 ≈ 46% of the height and weather ≈ 54%.
            Column(
                Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A bare Surface with a white background is used here rather than referenceCard.
                // The test tag lets UI tests find it.
                if ("photos" in widgets) Surface(
                    Modifier.fillMaxWidth().weight(0.52f)
                        .testTag("calendar.dashboard.photos")
                        .combinedClickable(onLongClick = customize, onClick = {navigate("photos")}),
                    RoundedCornerShape(14.dp), Color.White
                ) {
                    photosContent(records, model)
                }
                referenceCard(customize, "Members", Modifier.fillMaxWidth().weight(0.22f), {navigate("family")}) {
                    membersContent(people)
                }
                if ("weather" in widgets) {
                    Surface(
                        Modifier.fillMaxWidth().weight(0.26f)
                            .testTag("calendar.dashboard.weather")
                            .combinedClickable(onLongClick = customize, onClick = {weatherDetails.value = true}),
                        RoundedCornerShape(14.dp), CalendarDesign.paleBlue
                    ) {
                        weatherContent(cachedWeather, snapshot, presentation)
                    }
                }
            }
        }
    }
}
