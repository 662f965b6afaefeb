package app.stop

data class StopSearchResult(
    val stops: List<Stop>,
    /**
     * To be aligned with the [Area]s in the [stops].
     * So first item in each sublist is the distance to the first area
     */
    val distances: List<List<Double>>,
) {
    /**
     * Find the results for one specific stop by id, if available
     */
    fun forStop(globalId: String): StopSearchResult {
        val i = stops.indexOfFirst { it.id == globalId }
        if (i < 0) return EMPTY
        // Distances share indices with stops, so the same index picks the matching sublist.
        return StopSearchResult(listOf(stops[i]), listOf(distances[i]))
    }

    fun isEmpty(): Boolean {
        return stops.isEmpty()
    }

    /**
     * Removes areas whose id is listed, keeps the remaining order, and drops stops left with no
     * areas.
     */
    fun withoutStops(globalIds: Collection<String>): StopSearchResult {
        val resultStops = mutableListOf<Stop>()
        val resultDistances = mutableListOf<List<Double>>()

        for (i in stops.indices) {
            val stop = stops[i]
            val areas = mutableListOf<Area>()
            val dists = mutableListOf<Double>()

            for (j in stop.areas.indices) {
                val area = stop.areas[j]
                if (area.id !in globalIds) {
                    areas.add(area)
                    dists.add(distances[i][j])
                }
            }

            if (areas.isNotEmpty()) {
                resultStops.add(stop.copy(areas = areas))
                resultDistances.add(dists)
            }
        }

        return StopSearchResult(resultStops, resultDistances)
    }

    companion object {
        private val EMPTY = StopSearchResult(listOf(), listOf())

        fun create(stops: List<Stop>, distances: List<List<Double>>): StopSearchResult {
            // sort the distances and areas by distance
            val stopsAndDistances = stops.zip(distances).map { (stop, distances) ->
                val sorted = distances.zip(stop.areas).sortedWith(compareBy { it.first })
                stop.copy(areas = sorted.map { it.second }) to sorted.map { it.first }
            }

            // sort the lists by distance
            val (stops, distances) = stopsAndDistances.sortedWith(compareBy { it.second[0] }).unzip()
            return StopSearchResult(stops, distances)
        }

        fun empty(): StopSearchResult = EMPTY
    }
}
