/*
 * Provides two shared composables: an image that shows one of two drawables, and a labelled
 * outlined text field. The text field places a visible label above a Material3 OutlinedTextField
 * in a Column. It hides that label from accessibility and attaches the label text to the field's
 * semantics instead, so the label is announced with the input rather than as a separate element.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * When foreground is true the image uses the foreground drawable, otherwise the wordmark drawable.
 * Both variants carry the same fixed content description.
 */
@Composable
internal fun CalendarWordmark(
    modifier: Modifier = Modifier,
    foreground: Boolean = false,
) {
    Image(
        painter = painterResource(
            if (foreground) R.drawable.ic_lorsaza_foreground
            else R.drawable.lorsaza_calendar_wordmark,
        ),
        contentDescription = "Lorsaza",
        modifier = modifier,
    )
}

/**
 * Callers should know that modifier goes to the input field and containerModifier goes to the
 * surrounding Column. fillMaxWidth, heightIn and the semantics block are chained after the
 * caller's modifier, so the caller's modifiers apply first.
 */
@Composable
internal fun CalendarTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    containerModifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // The color scheme is read once and shared by the label color and the field's color overrides.
    val colorScheme = MaterialTheme.colorScheme
    // The Column keeps the label start-aligned with a 6dp gap above the field.
    Column(
        modifier = containerModifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label turns to the error color when isError is true. Its semantics are cleared so
        // screen readers do not announce it a second time apart from the field.
        Text(
            text = label,
            modifier = Modifier.clearAndSetSemantics {},
            style = MaterialTheme.typography.labelLarge,
            color = if (isError) colorScheme.error else colorScheme.onSurface,
        )
        // The field has a minimum height of 52dp. Only the container colors are overridden:
        // surface when focused, unfocused or in error, and surfaceVariant when disabled. The
        // unfocused border uses a fixed color, and all other colors keep the theme defaults.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .semantics { text = AnnotatedString(label) },
            enabled = enabled,
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            singleLine = singleLine,
            minLines = minLines,
            trailingIcon = trailingIcon,
            supportingText = supportingText,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = colorScheme.surface,
                unfocusedContainerColor = colorScheme.surface,
                disabledContainerColor = colorScheme.surfaceVariant,
                errorContainerColor = colorScheme.surface,
                unfocusedBorderColor = Color(0xFF8996A7),
            ),
        )
    }
}
