/*
 * Encodes order validity states as single-bit flags that can be selected from an Int mask.
 */
package app.payment3

enum class ValidityType(override val value: Int) : ValueProvider {
    Active(1),
    Historic(2),
    Future(4);

    fun includes(mask: Int): Boolean = (value and mask) != 0

    companion object {
        /**
         * Mask 3 yields Active and Historic; bits above 4 match no entry.
         */
        fun filter(mask: Int): List<ValidityType> = ValidityType.entries.filter { it.includes(mask) }
    }
}
