/*
 * Draws the inside of a calendar event card: a thin stripe in the category colour on the left,
 * then a column with the title, the time, a category chip, a row with the calendar source and
 * people, and an optional status line. Two flags set the sizes. When referenceDisplay is set it
 * wins, giving the largest text, icons and avatars. Otherwise compact shrinks the padding and
 * fonts. The category colour from calendarCategoryColor tints the stripe and the chip, and each
 * person's colour tints their avatar. The composable keeps no state and takes everything from its
 * parameters.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CalendarContentCardContent(
    category: CalendarCategoryAppearance,
    compact: Boolean,
    event: Occurrence,
    referenceDisplay: Boolean,
    time: String,
    pending: Boolean,
    record: CalendarRecord,
    source: CalendarSource?,
    people: List<MemberProfile>,
) {
    // Sizing the row to its minimum intrinsic height gives the stripe's fillMaxHeight a finite
    // bound equal to the text column's height, so the stripe runs the full height of the card.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .width(5.dp)
                .fillMaxHeight()
                .background(calendarCategoryColor(category.color))
        )
        // The weight makes the column take all the width left after the 5 dp stripe.
        Column(
            Modifier
                .weight(1f)
                .padding(if (compact) 9.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // referenceDisplay is tested before compact, so a card with both flags still gets 20
            // sp. With compact alone the title is 15 sp on a 19 sp line. Long titles stop at two
            // lines and end in an ellipsis.
            Text(
                event.title,
                color = CalendarDesign.ink,
                fontSize = if (referenceDisplay) 20.sp else if (compact) 15.sp else 17.sp,
                lineHeight = if (referenceDisplay) 25.sp else if (compact) 19.sp else 22.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The time's line height ignores compact: it is 17 sp for both compact and regular
            // cards, and only referenceDisplay raises it to 21 sp.
            Text(
                time,
                color = CalendarDesign.ink,
                fontSize = if (referenceDisplay) 16.sp else if (compact) 12.sp else 13.sp,
                lineHeight = if (referenceDisplay) 21.sp else 17.sp
            )
            // The chip uses the stripe's colour at 14% alpha, so it keeps the category hue but
            // stays faint behind the ink-coloured icon and name.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = calendarCategoryColor(category.color).copy(alpha = 0.14f)
            ) {
                // Only the reference layout changes vertical padding. Compact and regular differ
                // by just 1 dp of horizontal padding.
                val contentPadding = when {
                    referenceDisplay -> PaddingValues(horizontal = 12.dp, vertical = 7.dp)
                    compact -> PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    else -> PaddingValues(horizontal = 9.dp, vertical = 4.dp)
                }
                Row(
                    Modifier.padding(contentPadding),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (referenceDisplay) {
                        CalendarReferenceIcon(category.icon, 19, CalendarDesign.ink)
                    } else {
                        CalendarGlyph(category.icon, 14, CalendarDesign.ink)
                    }
                    Text(
                        category.name,
                        color = CalendarDesign.ink,
                        fontSize = if (referenceDisplay) 15.sp else 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (referenceDisplay) {
                    CalendarReferenceIcon("calendar", 19, CalendarDesign.ink)
                } else {
                    CalendarGlyph("calendar", 14, CalendarDesign.ink)
                }
                // A null source falls back to the localized "Family" label. The weight lets this
                // text take the free width and ellipsize, which pushes the avatars to the row's
                // end.
                Text(
                    source?.name ?: calendarText("Family"),
                    modifier = Modifier.weight(1f),
                    color = CalendarDesign.ink,
                    fontSize = if (referenceDisplay) 14.sp else 11.sp,
                    lineHeight = if (referenceDisplay) 18.sp else 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // At most three avatars are drawn. With five people, three appear and the check
                // below adds "+2".
                people.take(3).forEach { person ->
                    if (referenceDisplay) {
                        CalendarReferenceAvatar(person.name, person.color, 30)
                    } else {
                        // In the non-reference layout each person is a 22 dp circle in their
                        // colour at 20% alpha. It shows the uppercased first character of the
                        // name, and its semantics give screen readers the full name.
                        Surface(
                            Modifier
                                .size(22.dp)
                                .semantics { contentDescription = person.name },
                            shape = CircleShape,
                            color = calendarCategoryColor(person.color).copy(alpha = 0.2f)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    person.name.first().uppercase(),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                if (people.size > 3) {
                    Text("+${people.size - 3}", fontSize = 10.sp)
                }
            }
            when {
                // The branches are checked in order with no else. A pending card shows "Saved
                // locally" even if it is read only, and a card that is neither shows no status
                // line.
                pending -> {
                    Text(
                        calendarText("Saved locally"),
                        color = CalendarDesign.muted,
                        fontSize = if (referenceDisplay) 14.sp else 11.sp
                    )
                }
                // This is true only when eventInfo is present and editable is false. A null
                // eventInfo gives null, which is not equal to false, so no "Read only" label
                // appears.
                record.eventInfo?.editable == false -> {
                    Text(
                        calendarText("Read only"),
                        color = CalendarDesign.muted,
                        fontSize = if (referenceDisplay) 14.sp else 11.sp
                    )
                }
            }
        }
    }
}
