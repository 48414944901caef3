/*
 * Renders one collapsible row of an event-details form: a clickable header with a label, an
 * optional value and an open/closed indicator, followed by the caller's content only while the row
 * is open. The open section is held in a MutableState shared between cards. The header click
 * writes this card's section name into it, or null to close. Opening one card therefore closes any
 * other card driven by the same state. displayLayout picks between a stacked label/value style and
 * a single-line form style with an optional glyph.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * expanded is passed in, not read from expandedDetails, so the caller must keep the two in step or
 * the click toggles the wrong way.
 */
internal class CalendarEventDetailsCard(
    private val expanded: Boolean,
    private val section: String,
    private val displayLayout: Boolean,
    private val stateLabel: String,
    private val tone: Color,
    private val expandedDetails: MutableState<String?>,
    private val staged: Boolean,
    private val label: String,
    private val value: String,
    private val content: @Composable () -> Unit,
) {
    /**
     * Header and expanded content are emitted as two siblings in the caller's column, not wrapped
     * in a parent of their own.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        val expandedDetails =
            expandedDetails
        val expanded =
            expanded
        // Keyed on expanded and section so the lambda is rebuilt when either changes. For example,
        // with expanded false and section "repeat" a click stores "repeat"; once expanded is true
        // the next click stores null.
        val onClick: () -> Unit =
            remember(expanded, section) {
                { expandedDetails.setExpandedDetail(if (expanded) null else section) }
            }
        val displayLayout =
            displayLayout
        Surface(
            onClick = onClick,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (displayLayout) 46.dp else 48.dp)
                    .semantics(mergeDescendants = false) { stateDescription = stateLabel },
            color = tone,
        ) {
            Row(
                Modifier.padding(
                    horizontal = if (displayLayout) 14.dp else 12.dp,
                    vertical = if (displayLayout) 4.dp else 8.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (displayLayout) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        Text(
                            calendarText(label),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            color = CalendarDesign.muted,
                        )
                        // A blank value is skipped entirely, leaving only the label in the column.
                        if (value.isNotBlank()) {
                            Text(
                                value,
                                fontSize = 18.sp,
                                lineHeight = 22.sp,
                                color = CalendarDesign.ink,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The icon name follows expanded, so it changes only after the caller passes a
                    // new expanded value.
                    CalendarReferenceIcon(
                        if (expanded) "expand" else "next",
                        24,
                        CalendarDesign.muted,
                    )
                } else {
                    // The glyph is drawn only for staged rows. Its name is picked from section,
                    // and any section other than "repeat" or "advanced" falls back to "clock".
                    if (staged) {
                        CalendarGlyph(
                            when (section) {
                                "repeat" -> "connections"
                                "advanced" -> "filter"
                                else -> "clock"
                            },
                            20,
                            CalendarDesign.primary,
                        )
                    }
                    Text(
                        calendarText(label),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Label and value both take weight 1f, so a present value gets half the
                    // remaining width, wrapping to two lines before it is ellipsized.
                    if (value.isNotBlank()) Text(
                        value,
                        Modifier.weight(1f),
                        color = CalendarDesign.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (expanded) "\u2304" else "\u203a",
                        color = CalendarDesign.primary,
                    )
                }
            }
        }

        // Content is composed only while expanded, so state remembered inside it is discarded each
        // time the card collapses.
        if (expanded)
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                content()
            }
    }
}

/**
 * Writing null collapses every card that reads this shared state.
 */
private fun MutableState<String?>.setExpandedDetail(value: String?) {
    this.value = value
}
