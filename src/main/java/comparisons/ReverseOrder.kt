/*
 * Descending comparator that swaps operands; reversing it returns NaturalOrder, so repeated
 * reversal alternates between two singletons.
 */
package comparisons

internal object ReverseOrder : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrder
}
