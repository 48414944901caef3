/*
 * Holds a starter recipe's title, description, ingredient string pairs, slot and art number.
 */
package app.lorsaza.calendar.core

import kotlin.Pair

internal data class CalendarStarterRecipe(
    val title: String,
    val description: String,
    val ingredients: List<Pair<String, String>>,
    val slot: String,
    val art: Int,
)
