/*
 * String ProductOption under the key "ProductNumber", serializable, required (isOptional false)
 * and starting null; the untyped data property and setActualData both write to actualData, so
 * callers can set it through ProductOption.
 */
package ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ProductNumberOption internal constructor(override val optionKey: String = OPTION_KEY,
					    override val optionSubType: String = "",
					    override val isFixed: Boolean = false,
					    override val isVisible: Boolean = true,
					    override val isOptional: Boolean = false,
					    override var isEnabled: Boolean = true,
					    override val initialData: String? = null,
					    override var actualData: String? = null
)  :
    ProductOption {

    override var data: Any?
	get() = actualData
	set(value) {
	    // Null passes this nullable cast; any other non-String value throws.
	    actualData = value as String?
	}


    override fun setActualData(value: Any?) {
        data = value
    }

    companion object {
	const val OPTION_KEY = "ProductNumber"
    }
}
