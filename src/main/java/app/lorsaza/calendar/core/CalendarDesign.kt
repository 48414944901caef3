/*
 * Holds the app's shared visual constants: ARGB colours for text, accents and pale backgrounds,
 * plus padding sizes, with separate page padding for phone and display layouts.
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object CalendarDesign {
  val primary = Color(0xFF265BFF)
  val accent = Color(0xFFFA6B7D)
  val ink = Color(0xFF15223B)
  val muted = Color(0xFF596A80)
  val line = Color(0xFFE8ECF2)
  val canvas = Color(0xFFFFFFFF)
  val surface = Color(0xFFFFFFFF)
  val warningText = Color(0xFF8A4B00)
  val errorText = Color(0xFFB42318)
  val roseText = Color(0xFFB22648)
  val palePurple = Color(0xFFF6F0FF)
  val palePink = Color(0xFFFFF0F1)
  val paleBlue = Color(0xFFEDF0FF)
  val paleGreen = Color(0xFFEAF7EF)
  val gold = Color(0xFFE8A317)
  val cardPadding = 20.dp
  val phonePagePadding = 18.dp
  val displayPagePadding = 28.dp
}
