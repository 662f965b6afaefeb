/*
 * Totals the value of each ValueProvider, given as varargs or any Iterable; empty input yields
 * zero.
 */
package app.payment3

fun sumValues(vararg elements: ValueProvider): Int {
    var retVal = 0
    for (elem in elements) {
        retVal += elem.value
    }
    return retVal
}

fun sumValues(elements: Iterable<ValueProvider>): Int {
    var retVal = 0
    for (elem in elements) {
        retVal += elem.value
    }
    return retVal
}
