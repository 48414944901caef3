/*
 * Wraps app content in a Material 3 theme whose density is rescaled so every screen lays out
 * against a fixed reference width. BoxWithConstraints measures the available pixels, and a display
 * density is derived from them. A copied Configuration is then rebuilt to match that density. Both
 * are pushed through composition locals before MaterialTheme applies the light color scheme and
 * the SansSerif type scale, so all dp and sp values below follow the scaled density.
 */
package app.lorsaza.calendar.display

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.CalendarDesign
import kotlin.math.min

@Composable
fun CalendarDisplayTheme(
    largeText: Boolean = false,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Read before the override below so the user's font scale is kept; only the density itself
        // is replaced.
        val currentDensity = LocalDensity.current
        val configuration = LocalConfiguration.current
        // Scale the density so the layout is laid out against a fixed reference width
        // (1280 in landscape, 800 in portrait), then expose a matching configuration.
        val referenceSize = if (constraints.maxWidth >= constraints.maxHeight) 1280f else 800f
        // For example, 1920x1080 px is landscape, giving 1920 / 1280 = 1.5, and a square area also
        // counts as landscape. A 400 px portrait width gives 0.5, which is clamped to 0.75, so the
        // layout sees about 533 dp rather than 800.
        val displayDensity = (constraints.maxWidth / referenceSize).coerceIn(0.75f, 3.0f)
        // Keyed on the base configuration, both constraints and the density, so the copy is
        // rebuilt only when one of them changes.
        val displayConfiguration = remember(configuration, constraints.maxWidth, constraints.maxHeight, displayDensity) {
            // Copying keeps the other fields of the real configuration; only the size and density
            // fields are overwritten.
            Configuration(configuration).apply {
                // 160 dpi is Android's baseline for density 1.0, so 1.5 becomes 240, and toInt
                // truncates any fraction.
                densityDpi = (displayDensity * 160).toInt()
                // Pixels divided by density give dp: 1920 / 1.5 = 1280 and 1080 / 1.5 = 720,
                // matching the reference width unless clamping applied.
                screenWidthDp = (constraints.maxWidth / displayDensity).toInt()
                screenHeightDp = (constraints.maxHeight / displayDensity).toInt()
                // The smallest width follows the scaled dp, for example 720 in the 1920x1080 case,
                // so code reading it sees the scaled screen.
                smallestScreenWidthDp = min(screenWidthDp, screenHeightDp)
            }
        }
        // Both locals are overridden together, so dp conversions and configuration-based size
        // checks agree for everything inside.
        CompositionLocalProvider(
            LocalDensity provides Density(density = displayDensity, fontScale = currentDensity.fontScale * if (largeText) 1.3f else 1f),
            LocalConfiguration provides displayConfiguration,
        ) {
            // The sp sizes below are multiplied by the scaled density and the kept font scale, so
            // text grows with screen width like the rest of the layout.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = CalendarDesign.primary,
                    secondary = CalendarDesign.accent,
                    secondaryContainer = CalendarDesign.palePink,
                    tertiary = CalendarDesign.roseText,
                    background = Color.White,
                    surface = Color.White,
                    onSurface = CalendarDesign.ink,
                    surfaceVariant = Color(0xFFF4F5F7),
                    onSurfaceVariant = CalendarDesign.muted,
                    outline = Color(0xFFDFE2E8),
                    outlineVariant = CalendarDesign.line,
                    surfaceContainerHigh = Color.White,
                ),
                typography = Typography(
                    displayLarge = TextStyle(
                        fontFamily = FontFamily.SansSerif,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 56.sp,
                    ),
                    displayMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 42.sp, fontWeight = FontWeight.Normal, lineHeight = 50.sp),
                    displaySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 36.sp, fontWeight = FontWeight.Normal, lineHeight = 44.sp),
                    headlineLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 34.sp, fontWeight = FontWeight.Medium, lineHeight = 42.sp),
                    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 30.sp, fontWeight = FontWeight.Medium, lineHeight = 38.sp),
                    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 28.sp, fontWeight = FontWeight.Medium, lineHeight = 36.sp),
                    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 26.sp, fontWeight = FontWeight.Medium, lineHeight = 34.sp),
                    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 30.sp),
                    titleSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp),
                    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 22.sp, fontWeight = FontWeight.Normal, lineHeight = 30.sp),
                    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 20.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
                    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
                    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 26.sp),
                    labelMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
                    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
                ),
                content = content,
            )
        }
    }
}
