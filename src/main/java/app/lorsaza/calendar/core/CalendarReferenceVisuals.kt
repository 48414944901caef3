/*
 * Resolves short string keys to bundled drawables and draws them as tinted icons, member avatars
 * and empty-state illustrations. The icon composable is the shared lookup, and the avatar reuses
 * it with the "person" key for its centre glyph. Nothing is cached or shared between calls, so
 * each composition resolves the resource again from the key.
 */
package app.lorsaza.calendar.core

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Draws a decorative icon with no content description, so accessibility services skip it. The size
 * is whole dp, so 24 becomes 24.dp.
 */
@Composable
fun CalendarReferenceIcon(
    kind: String,
    size: Int = 24,
    color: Color = CalendarDesign.ink,
    modifier: Modifier = Modifier,
) {
    // Matching is exact and case-sensitive, so "Tasks" falls through to the settings drawable.
    // Many keys are aliases for one drawable, such as overview/home, back/previous, next/chevron,
    // down/expand, sync/refresh, cloud/weather, gallery/photos, lists/list, meals/meal and
    // members/family. Changing one drawable therefore changes every alias that points to it.
    val resId = when (kind) {
        "overview" -> R.drawable.calendar_ref_outlined_dashboard
        "calendar" -> R.drawable.calendar_ref_outlined_calendar_month
        "tasks" -> R.drawable.calendar_ref_outlined_playlist_add_check
        "lists" -> R.drawable.calendar_ref_outlined_list_alt
        "meals" -> R.drawable.calendar_ref_outlined_flatware
        "rewards" -> R.drawable.calendar_ref_outlined_star_border
        "members" -> R.drawable.calendar_ref_outlined_group
        "gallery" -> R.drawable.calendar_ref_outlined_image
        "back" -> R.drawable.calendar_ref_outlined_chevron_left
        "next" -> R.drawable.calendar_ref_outlined_chevron_right
        "down" -> R.drawable.calendar_ref_outlined_expand_more
        "menu" -> R.drawable.calendar_ref_outlined_menu
        "more" -> R.drawable.calendar_ref_outlined_more_horiz
        "sun" -> R.drawable.calendar_ref_outlined_light_mode
        "star" -> R.drawable.calendar_ref_filled_star
        "play" -> R.drawable.calendar_ref_outlined_play_arrow
        "close" -> R.drawable.calendar_ref_outlined_close
        "add" -> R.drawable.calendar_ref_outlined_add
        "person" -> R.drawable.calendar_ref_filled_person
        "wifi-off" -> R.drawable.calendar_ref_outlined_wifi_off
        "cloud" -> R.drawable.calendar_ref_outlined_cloud
        "chevron" -> R.drawable.calendar_ref_outlined_chevron_right
        "expand" -> R.drawable.calendar_ref_outlined_expand_more
        "filter" -> R.drawable.calendar_ref_outlined_tune
        "sync" -> R.drawable.calendar_ref_outlined_refresh
        "family" -> R.drawable.calendar_ref_outlined_group
        "help" -> R.drawable.calendar_ref_outlined_help_outline
        "language" -> R.drawable.calendar_ref_outlined_language
        "search" -> R.drawable.calendar_ref_outlined_search
        "connection" -> R.drawable.calendar_ref_outlined_link
        "photos" -> R.drawable.calendar_ref_outlined_image
        "previous" -> R.drawable.calendar_ref_outlined_chevron_left
        "upgrade" -> R.drawable.calendar_ref_outlined_system_update_alt
        "weather" -> R.drawable.calendar_ref_outlined_cloud
        "refresh" -> R.drawable.calendar_ref_outlined_refresh
        "home" -> R.drawable.calendar_ref_outlined_dashboard
        "brightness" -> R.drawable.calendar_ref_outlined_brightness_high
        "sound" -> R.drawable.calendar_ref_outlined_volume_up
        "wifi" -> R.drawable.calendar_ref_outlined_wifi
        "delete" -> R.drawable.calendar_ref_outlined_delete_outline
        "check" -> R.drawable.calendar_ref_outlined_check
        "fullscreen" -> R.drawable.calendar_ref_outlined_fullscreen
        "share" -> R.drawable.calendar_ref_outlined_share
        "list" -> R.drawable.calendar_ref_outlined_list_alt
        "meal" -> R.drawable.calendar_ref_outlined_flatware
        else -> R.drawable.calendar_ref_outlined_settings
    }
    // The tint recolours the whole drawable in one colour. The size is appended after the caller's
    // modifier chain.
    Icon(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier.size(size.dp),
        tint = color,
    )
}

/**
 * Parses the colour string with the platform parser, so strings such as "#FF5722" are accepted.
 */
@Composable
fun CalendarReferenceAvatar(
    name: String,
    color: String,
    size: Int = 48,
    modifier: Modifier = Modifier,
) {
    // Falls back to the primary color when the hex string can't be parsed
    val bg = runCatching { Color(AndroidColor.parseColor(color)) }.getOrDefault(CalendarDesign.primary)
    // The fill is always white, and the member colour shows only as the 2dp ring.
    Surface(
        modifier = modifier.size(size.dp),
        shape = CircleShape,
        color = Color.White,
        border = BorderStroke(2.dp, bg),
    ) {
        // Centres the glyph inside the circle.
        Box(contentAlignment = Alignment.Center) {
            // The glyph is 65% of the avatar size, truncated toward zero: 48 gives 31.2, which
            // becomes 31 dp. Its colour is always the accent colour, whatever the ring colour is.
            CalendarReferenceIcon(
                kind = "person",
                size = (size * 0.65f).toInt(),
                color = CalendarDesign.accent,
            )
        }
    }
}

/**
 * Shows an empty-state picture and applies no size, so it keeps the drawable's own size unless the
 * caller's modifier constrains it.
 */
@Composable
fun CalendarReferenceEmpty(
    kind: String,
    modifier: Modifier = Modifier,
) {
    // "reward" shares the cactus picture, and any key not listed here gets the cloud picture.
    val resId = when (kind) {
        "leaf" -> R.drawable.calendar_reference_leaf
        "cactus" -> R.drawable.calendar_reference_cactus
        "gallery" -> R.drawable.calendar_reference_gallery
        "list" -> R.drawable.calendar_reference_list
        "reward" -> R.drawable.calendar_reference_cactus
        else -> R.drawable.calendar_reference_cloud
    }
    // Unlike the icon path, the image is not tinted, so the illustration keeps its own colours. It
    // is also decorative.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier,
    )
}
