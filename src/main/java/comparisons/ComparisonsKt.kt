/*
 * Compares nullable comparables and hands out the shared descending comparator, cast to the
 * caller's type.
 */
package comparisons

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    if (a === b) return 0
    // Nulls sort first: (null, 5) gives -1.
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any>).compareTo(b)
}

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<T>> reverseOrder(): Comparator<T> {
    return ReverseOrder as Comparator<T>
}
