/*
 * Builds a DataProvider whose sources all read app assets: three fixed binary files, a JSON
 * version file, and a function that opens any other asset by name.
 */
package gis.provider.source

import android.content.Context
import app.device.Environment

/**
 * DataProviderのファクトリ
 */
internal class DataSourceFactory {

    /**
     * DataProviderのインスタンスを生成する
     * @param context Context
     * @return DataProviderのインスタンス
     */
    fun createProvider(
        context: Context
    ): DataProvider {
        val beaconSource = AssetDataSource(context, "STOP_AREA_Beacon.bin")
        val stopAreaSource = AssetDataSource(context, "STOP_AREA.bin")
        val linkAreaSource = AssetDataSource(context, "LINK_AREA.bin")
        val versionSource = AssetDataSource(context, "dataVersion.json")
        // Only the sources are created here, and nothing is read until the returned set first
        // needs it.
        return DataSourceSet(
            dataVersionSource = versionSource,
            beaconSource = beaconSource,
            stopAreaSource = stopAreaSource,
            linkAreaSource = linkAreaSource,
            genericFileSource = { fileName ->
                AssetDataSource(context, fileName)
            }
        )
    }

    /**
     * Takes the Context held by the Environment and delegates to createProvider.
     */
    fun createProviderFromHolder(context: Environment): DataProvider {
        return createProvider(context.context)
    }

}
