/*
 * Loads records from a two-level spatial index stored in a byte source: a header lists nodes, each
 * node points at a table of leaves, and each leaf points at a data range that a subclass parses
 * into infos. Nodes are read once when TiledSource is built, and loadLeafsNear then loads the
 * leaves and infos within range of a coordinate and drops the ones farther away. A null leafs or
 * infos list means "not loaded", and the fill methods check this so repeated calls skip work that
 * is already done. loadedInfos only reads what the loads have left in place.
 */
package gis.provider.source

import app.geo.BoundingBox
import app.geo.Coordinate2d
import app.logging.Logger
import app.logging.LoggerFactory
import app.util.readInt
import app.util.readShort
import app.util.toHex

class TiledSource<I>(
    private val parser: Parser<I>,
) {

    /**
     * Read once at construction; if the header is short or its count is invalid this is empty and
     * no call ever loads anything.
     */
    private val nodes = parser.readNodes()

    /**
     * A node farther than the default 1000 from coord loses its whole leaf list, infos included. A
     * near node whose table read fails keeps leafs null, so its leaves are skipped.
     */
    fun loadLeafsNear(coord: Coordinate2d) {
        nodes.forEach { node ->
            if (node.isCloserThan(coord)) {
                parser.fillNodeLeafs(node)
                node.leafs?.forEach { leaf ->
                    if (leaf.isCloserThan(coord)) {
                        parser.fillLeafInfos(leaf)
                    } else {
                        // Clearing far leaves frees their infos and lets a later call reload them
                        // once the coordinate comes near again.
                        leaf.infos = null
                    }
                }
            } else {
                node.leafs = null
            }
        }
    }

    /**
     * The sequence is lazy and reads the current state only when iterated. It yields the infos of
     * each loaded leaf in turn.
     */
    fun loadedInfos(): Sequence<I> {
        return sequence {
            nodes.forEach { node ->
                node.leafs?.takeIf { it.isNotEmpty() }?.forEach { leaf ->
                    leaf.infos?.takeIf { it.isNotEmpty() }?.let { infos ->
                        yieldAll(infos)
                    }
                }
            }
        }
    }

    abstract class Parser<I>(
        private val fileSource: DataSource,
    ) {

        protected val logger: Logger = LoggerFactory.getLogger("TileProvider.Parser")

        private var version = -1

        /**
         * Rejects ranges whose end would overflow Int; for example begin = Int.MAX_VALUE - 3 with
         * length 4 fails.
         */
        private fun isValidRange(begin: Int, length: Int): Boolean =
            begin >= 0 && length >= 0 && begin <= Int.MAX_VALUE - length

        // A bounding box is stored as four shorts: x1, x2, y1, y2, scaled by the given factor.
        private fun readFromBytes(bytes: ByteArray, index: Int, divisor: Double): BoundingBox {
            val x1 = bytes.readShort(index + 0)
            val x2 = bytes.readShort(index + 2)
            val y1 = bytes.readShort(index + 4)
            val y2 = bytes.readShort(index + 6)
            return BoundingBox(
                Coordinate2d(x1 * divisor, y1 * divisor),
                Coordinate2d(x2 * divisor, y2 * divisor),
            )
        }

        fun fillLeafInfos(leaf: Leaf<I>) {
            // Infos already loaded are kept; only loadLeafsNear clears them.
            if (leaf.infos != null) {
                logger.info { "FillLeafInfos: leaf.infos already set" }
                return
            }
            if (!isValidRange(leaf.dataBegin, leaf.dataLength)) {
                logger.warn { "FillLeafInfos: Invalid data range: $leaf" }
                return
            }
            val bytes = fileSource.readRange(leaf.dataBegin until leaf.dataBegin + leaf.dataLength)
            // An empty read leaves infos null, so the next call tries again.
            if (bytes.isEmpty()) {
                logger.warn { "FillLeafInfos: Bytes are null: $leaf" }
                return
            }
            leaf.infos = parseInfos(bytes)
            logger.info { "FillLeafInfos: Loaded ${leaf.infos?.size} infos" }
        }

        fun fillNodeLeafs(node: Node<I>) {
            if (node.leafs != null) {
                logger.info { "FillNodeLeafs: node.leafs are set. returning" }
                return
            }
            if (!isValidRange(node.tableBegin, node.tableLength)) {
                logger.warn { "Invalid table range for node: $node" }
                return
            }
            val bytes = fileSource.readRange(IntRange(node.tableBegin, node.tableBegin + node.tableLength))
            if (bytes.isEmpty()) {
                logger.warn { "Could not get bytes for node: $node" }
                return
            }
            // Each table entry is 16 bytes: bounding box, data begin, data length.
            node.leafs = (0 until minOf(node.tableLength, bytes.size) / 16).map { entry ->
                val index = entry * 16
                // Leaf boxes multiply the stored shorts by 10_000.0 and node boxes by 100_000.0,
                // so a stored 5 becomes 50000.0 here. A tableLength of 40 gives 40 / 16 = 2
                // leaves, and the 8 remaining bytes are ignored.
                Leaf(
                    boundingBox = readFromBytes(bytes, index, 10_000.0),
                    dataBegin = bytes.readInt(index + 8),
                    dataLength = bytes.readInt(index + 12),
                )
            }
            logger.info { "FillNodeLeafs: loaded leafs: ${node.leafs}" }
        }

        fun readNodes(): List<Node<I>> {
            logger.info { "Reading slice ${IntRange(0, 4)}" }
            // Header layout: one version byte, then an Int count of folders at offset 1.
            val initialBytes = fileSource.readRange(IntRange(0, 4))
            if (initialBytes.size < 5) {
                return emptyList()
            }

            version = initialBytes[0].toInt()
            logger.info { "Format $version" }

            val numFolders = initialBytes.readInt(1)
            logger.info { "numFolders $numFolders" }
            // The upper bound keeps 16 * numFolders + 5 within Int for the read below.
            if (numFolders < 0 || numFolders > (Int.MAX_VALUE - 5) / 16) {
                logger.warn { "Invalid numFolders $numFolders" }
                return emptyList()
            }

            val folderBytes = fileSource.readRange(5 until 16 * numFolders + 5)
            logger.info { "folderBytes ${folderBytes.toHex()}" }

            // Only whole 16-byte entries become nodes; with numFolders = 3 but only 40 bytes
            // returned, 2 nodes are built.
            return (0 until minOf(numFolders, folderBytes.size / 16)).map { entry ->
                val index = entry * 16
                Node(
                    boundingBox = readFromBytes(folderBytes, index, 100_000.0),
                    tableBegin = folderBytes.readInt(index + 8),
                    tableLength = folderBytes.readInt(index + 12),
                )
            }
        }

        /**
         * Receives the non-empty bytes of one leaf's data range, and the returned list becomes
         * that leaf's infos.
         */
        protected abstract fun parseInfos(bytes: ByteArray): List<I>

    }

    data class Node<InfoClass>(
        val boundingBox: BoundingBox,
        val tableBegin: Int,
        val tableLength: Int,
        var leafs: List<Leaf<InfoClass>>? = null,
    ) {
        /**
         * The comparison is strict, so a box at exactly maxDistance counts as far.
         */
        fun isCloserThan(coord: Coordinate2d, maxDistance: Double = 1000.0): Boolean {
            return boundingBox.distanceTo(coord) < maxDistance
        }
    }

    data class Leaf<InfoClass>(
        val boundingBox: BoundingBox,
        val dataBegin: Int,
        val dataLength: Int,
        var infos: List<InfoClass>? = null,
    ) {
        fun isCloserThan(coord: Coordinate2d, maxDistance: Double = 1000.0): Boolean {
            return boundingBox.distanceTo(coord) < maxDistance
        }
    }

}
