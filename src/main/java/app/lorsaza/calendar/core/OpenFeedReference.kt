/*
 * Wraps a Context as a String-to-Unit function that passes each string to open with that context.
 */
package app.lorsaza.calendar.core

import android.content.Context

internal class OpenFeedReference(
    private val context: Context,
) : (String) -> Unit {

    override fun invoke(url: String) {
        open(context, url)
    }
}
