/*
 * Shows a pairing digit string in large bold text in the primary design color, with wide letter
 * spacing and an accessibility description set to the same digits.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CalendarPairingDigits(digits: String) {
    Text(
        digits,
        modifier =
            Modifier
                .padding(horizontal = 18.dp, vertical = 12.dp)
                .semantics { contentDescription = digits },
        color = CalendarDesign.primary,
        fontWeight = FontWeight.Bold,
        letterSpacing = 5.sp,
        style = MaterialTheme.typography.headlineLarge,
    )
}
