/*
 * Wraps another ledger comparator and breaks its ties by id, highest first, so entries equal under
 * the wrapped order still get a fixed order.
 */
package app.lorsaza.calendar.core

import kotlin.comparisons.compareValues

class RewardLedgerThenDescendingComparator(
    private val compare: Comparator<RewardLedgerEntry>,
) : Comparator<RewardLedgerEntry> {
    override fun compare(a: RewardLedgerEntry, b: RewardLedgerEntry): Int {
        val result = compare.compare(a, b)
        if (result != 0) {
            return result
        }
        return compareValues(b.id, a.id)
    }
}
