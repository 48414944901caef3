/*
 * Works like OpenFeedReference: it is a String-to-Unit function that forwards each string to open
 * with the held Context.
 */
package app.lorsaza.calendar.core

import android.content.Context

internal class OpenFeedReferenceAlt(
    private val context: Context,
) : (String) -> Unit {

    override fun invoke(url: String) {
        open(context, url)
    }
}
