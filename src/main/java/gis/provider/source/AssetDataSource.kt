package gis.provider.source

import android.content.Context

internal class AssetDataSource(
    private val context: Context,
    private val fileName: String
) : DataSource {
    override fun readText() = readBytes().toString(Charsets.UTF_8)
    override fun readBytes() =
        context.assets.open(fileName).run {
            readBytes().also { close() }
        }


    /**
     * Returns a new array of range.count() bytes; for 10..19 that is 10 bytes read from offset 10.
     */
    override fun readRange(range: IntRange) = ByteArray(range.count()).also {
        context.assets.openFd(fileName).run {
            createInputStream().run {
                skip(range.start.toLong())
                read(it, 0, range.count()).also {
                    close()
                }
            }
            close()
        }
    }
}
