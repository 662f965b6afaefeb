/*
 * Boolean ProductOption under OPTION_KEY, serializable, optional and off by default; the untyped
 * data property and setActualData both write to actualData, letting callers handle it through
 * ProductOption alone.
 */
package ticketing

import kotlinx.serialization.Serializable

@Serializable
data class FirstClassProductOption internal constructor(override val optionKey: String = OPTION_KEY,
							override val optionSubType: String = "",
							override val isVisible: Boolean = true,
							override val isFixed: Boolean = false,
							override val isOptional: Boolean = true,
							override var isEnabled: Boolean = true,
							override val initialData: Boolean = false,
							override var actualData: Boolean = false
)  :
    ProductOption {

    override var data: Any?
	get() = actualData
	set(value) {
	    // Non-Boolean values, null included, fail this cast and throw.
	    actualData = value as Boolean
	}


    override fun setActualData(value: Any?) {
        data = value
    }

    companion object {
	const val OPTION_KEY = "FirstClassProductOption"
    }
}
