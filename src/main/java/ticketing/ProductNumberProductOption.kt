package ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ProductNumberProductOption internal constructor(override val optionKey: String = OPTION_KEY,
					    override val optionSubType: String = "",
					    override val isFixed: Boolean = false,
					    val isVisible: Boolean = true,
					    override val isOptional: Boolean = false,
					    override var isEnabled: Boolean = true,
					    override val initialData: String? = null,
					    var actualData: String? = null
)  :
    ProductOption2 {

    override var data: Any?
	get() = actualData
	set(value) {
	    // Accepts null or a String; any other type makes this cast throw ClassCastException, so
	    // callers must pass text.
	    actualData = value as String?
	}


    companion object {
	const val OPTION_KEY = "ProductNumber"
    }
}
