/*
 * Carries one collaboration request as a JSON-serializable record: a required action string plus
 * optional parameters, of which only those relevant to the action are set.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Unset parameters stay null; EncodeDefault NEVER drops any field equal to that null default, so
 * an intent with only action set encodes as {"action":...}, and missing keys decode back to null.
 * template stays raw JSON, unparsed.
 */
@Serializable
data class CollaborationIntent(
    val action: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val templateId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val template: JsonObject? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val listId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val newListTitle: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val operation: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val itemIds: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val recipeId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val from: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val to: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val mode: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val targetId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val anchorId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val placement: String? = null,
)
