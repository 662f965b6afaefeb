package net.jalvovia

/**
 * Converts a list of key-value pairs to a URL-encoded query string (without leading '?').
 */
public fun pairsToQueryString(pairs: List<Pair<String, String?>>): String =
	buildString {
		appendQueryPairs(pairs, this)
	}

/**
 * Converts a multimap of query parameters to a query string.
 */
public fun multimapToQueryString(parameters: ParameterMultimap): String =
	parameters.entries()
		.flatMap { (key, values) -> values.map { key to it } }
		.let { pairsToQueryString(it) }

private fun appendQueryPairs(pairs: List<Pair<String, String?>>, sink: Appendable) {
	// A null value emits the key alone: [(a,1),(b,null)] gives "a=1&b", and an empty list gives
	// "".
	pairs.joinTo(
		buffer = sink,
		separator = "&",
		transform = { entry ->
			UrlEncoder.encode(entry.first, isQuery = true) +
				entry.second?.let { "=${UrlEncoder.encodeValue(it.toString())}" }.orEmpty()
		},
	)
}
