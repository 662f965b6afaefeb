/*
 * Lists pass kinds as single-bit flags, so a set of kinds fits in one Int mask.
 */
package app.payment3

import kotlin.enums.EnumEntries

enum class PassType(override val value: Int) : ValueProvider {
    Quota(1),
    Abo(2),
    Classic(4),
    CiBo(8);

    fun includes(mask: Int): Boolean = (value and mask) != 0

    companion object {
        fun all(): EnumEntries<PassType> = entries

        /**
         * Keeps declaration order; mask 5 (1+4) yields Quota and Classic, and mask 0 yields
         * nothing.
         */
        fun filterByMask(mask: Int): List<PassType> =
            PassType.entries.filter { it.includes(mask) }
    }
}
