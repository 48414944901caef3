/*
 * Shows CalendarFamilyIllustration, passed true, at full width, and because heightIn comes before
 * padding, the 18 dp inset lies inside the 165–225 dp height.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val FamilyIllustrationLambda: @Composable () -> Unit = { CalendarFamilyIllustration(true, modifier = Modifier.fillMaxWidth().heightIn(min = 165.dp, max = 225.dp).padding(18.dp)) }
