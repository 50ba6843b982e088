/*
 * Orders comparables by their own compareTo, ascending for ASC and descending for any other ord;
 * reversed hands back the shared instance of the opposite direction instead of wrapping this one.
 */
package collections.comparator

class NaturalOrderComparator(val ord: Int) : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = when (ord) {
        ASC -> a.compareTo(b)
        else -> b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> = when (ord) {
        ASC -> DESCENDING
        else -> ASCENDING
    }

    companion object {
        @JvmField
        val ASCENDING = NaturalOrderComparator(ASC)
        @JvmField
        val DESCENDING = NaturalOrderComparator(DESC)
        private const val ASC = 0
        private const val DESC = 1
    }
}
