/*
 * Draws a category's title as one line of ink-coloured text on a content card. The text is 14sp in
 * reference mode and 11sp otherwise.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Single-line category title shown on a content card. */
internal class CalendarContentCardTitle(
    private val category: CalendarCategoryAppearance,
    private val referenceDisplay: Boolean,
) {
    @Composable
    operator fun invoke() {
        // With maxLines 1 and Ellipsis, a long title is cut off with an ellipsis. The 7dp by 2dp
        // padding adds space to the sides and above and below.
        Text(
            text = category.title,
            color = CalendarDesign.ink,
            fontSize = (if (referenceDisplay) 14 else 11).sp,
            lineHeight = (if (referenceDisplay) 18 else 14).sp,
            modifier = Modifier.padding(7.dp, 2.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
