/*
 * Adapts a name-to-DataSource function into a FileProvider that returns the source's whole text.
 */
package app.files

import gis.provider.source.DataSource

class ReadFileAdapter(private val readFileImpl : (String) -> DataSource): FileProvider {
    override fun readFile(filename: String): String? {
        return readFileImpl(filename).readText()
    }
}
