/*
 * Sorts ledger entries by sourceRevision from highest to lowest by swapping the operands.
 */
package app.lorsaza.calendar.core

import kotlin.comparisons.compareValues

class RewardLedgerDescendingComparator : Comparator<RewardLedgerEntry> {
    override fun compare(a: RewardLedgerEntry, b: RewardLedgerEntry): Int = compareValues(b.sourceRevision, a.sourceRevision)
}
