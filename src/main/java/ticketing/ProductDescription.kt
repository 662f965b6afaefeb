package ticketing

/**
 * The description of a product
 */
data class ProductDescription(
    val description: String,
    val shortDescription: String,
    val rawDescriptionMap: Map<String, String>? = null,
    val rawShortDescriptionMap: Map<String, String>? = null,
)
