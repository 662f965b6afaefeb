/*
 * Ascending comparator singleton; reversing it returns the ReverseOrder singleton instead of
 * wrapping itself.
 */
package comparisons

internal object NaturalOrder : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrder
}
