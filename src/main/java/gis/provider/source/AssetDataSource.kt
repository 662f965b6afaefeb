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
     * Returns a new array of up to range.count() bytes; for 10..19 that is 10 bytes read from offset 10.
     * The array is shorter when the file ends before the range does.
     */
    override fun readRange(range: IntRange) = ByteArray(range.count()).let { buf ->
        context.assets.openFd(fileName).run {
            val result = createInputStream().run {
                var toSkip = range.start.toLong()
                while (toSkip > 0) {
                    val skipped = skip(toSkip)
                    if (skipped > 0) toSkip -= skipped
                    else if (read() < 0) break
                    else toSkip--
                }
                var n = 0
                if (toSkip == 0L) while (n < buf.size) {
                    val r = read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                close()
                buf.copyOf(n)
            }
            close()
            result
        }
    }
}
