/*
 * Runs local work with its scope and epoch, ignoring scope changes and showing other errors as a
 * notice only while the epoch is current.
 */
package app.lorsaza.calendar.core

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CalendarModel.runLocalAction(
    work: suspend (String, Long) -> Unit,
    scope: String,
    epoch: Long,
) {
    try {
        work(scope, epoch)
    } catch (error: CalendarModel.ScopeChanged) {
        // The scope moved on while the work ran; nothing to report.
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch == generation) mutable.value = mutable.value.copy(error = error.message)
    }
}
