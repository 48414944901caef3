/*
 * Renders the body of a recipe card inside the caller's column: a cropped header image, the title,
 * the description and a dot-separated ingredient line, followed by action buttons that appear only
 * when writable. Saving turns the starter recipe into a JSON object and hands it to onSaveRecipe.
 * Using passes the recipe and any saved record to onPick.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The ColumnScope receiver means these children stack in the caller's Column rather than in a
 * layout of their own.
 */
@Composable
internal fun ColumnScope.CalendarRecipeCardContent(
    recipe: CalendarStarterRecipe,
    title: String,
    writable: Boolean,
    saved: CalendarRecord?,
    onSaveRecipe: ((JsonObject) -> Unit)?,
    onPick: (CalendarStarterRecipe, CalendarRecord?) -> Unit,
) {
    Image(
        painter = painterResource(recipe.art),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(130.dp)
            .clip(shape = RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop,
    )
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = recipe.description.calendarText(),
    )
    Text(
        text = recipe.ingredients.joinToString(" · ") { (first) -> first.calendarText() },
        color = CalendarDesign.muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Offer saving the starter recipe only when it has no saved record yet
    if (writable && saved == null && onSaveRecipe != null) {
        Button(
            onClick = {
                onSaveRecipe.invoke(
                    buildJsonObject {
                        put("title", title)
                        put("instructions", recipe.description.calendarText())
                        // Servings is always 4, whatever the starter recipe holds.
                        put("servings", 4)
                        // Each ingredient pair becomes one object, with title taken from its first
                        // component and quantity from its second, in the recipe's order.
                        putJsonArray("ingredientDetails") {
                            for (row in recipe.ingredients) {
                                add(buildJsonObject {
                                    put("title", row.first.calendarText())
                                    put(
                                        "quantity",
                                        row.second.calendarText(),
                                    )
                                    put("category", "")
                                })
                            }
                        }
                    })
            },
        ) {
            Text("Save recipe")
        }
    }
    // Unlike saving, this button stays visible after a save, and saved is null when no record
    // exists yet.
    if (writable) {
        OutlinedButton(
            onClick = {
                onPick.invoke(recipe, saved)
            },
        ) {
            Text("Use recipe")
        }
    }
}
