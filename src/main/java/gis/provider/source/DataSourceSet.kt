/*
 * Exposes the provider's data as objects that are each built on first access and then reused.
 * Building beacons, stop areas or link areas reads dataVersion first, so the version JSON is
 * parsed before any of them.
 */
package gis.provider.source

import app.beacons.BeaconRepository
import app.files.FileProvider
import app.files.ReadFileAdapter
import app.stop.StopSearcher
import geo.regions.RegionIndex

internal class DataSourceSet(
    dataVersionSource: DataSource,
    beaconSource: DataSource,
    stopAreaSource: DataSource,
    linkAreaSource: DataSource,
    genericFileSource: (String) -> DataSource
) : DataProvider {
    /**
     * Kotlin's default lazy is synchronized, and a throwing initializer caches nothing, so the
     * next access retries.
     */
    private val dataVersionLazy = lazy {
        DataVersion.fromSource(dataVersionSource)
    }
    private val beaconsLazy = lazy {
        BeaconRepository(dataVersion, beaconSource)
    }
    private val stopAreasLazy = lazy {
        StopSearcher(dataVersion, stopAreaSource)
    }
    private val linkAreasLazy = lazy {
        RegionIndex(dataVersion, linkAreaSource)
    }
    /**
     * The adapter receives the source function itself and needs no version.
     */
    private val genericFilesLazy = lazy {
        ReadFileAdapter(genericFileSource)
    }

    override val dataVersion get() = dataVersionLazy.value
    override val beacons get() = beaconsLazy.value
    override val stopAreas get() = stopAreasLazy.value
    override val linkAreas get() = linkAreasLazy.value
    override val genericFiles: FileProvider get() = genericFilesLazy.value
}
