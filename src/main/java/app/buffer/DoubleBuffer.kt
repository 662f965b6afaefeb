/*
 * Keeps a growable array of doubles seeded with the contents of the given array, so appended
 * values land after those initial elements and toArray returns a copy trimmed to the filled
 * length.
 */
package app.buffer

class DoubleBuffer(bufferWithData: DoubleArray) : GrowableBuffer<DoubleArray>() {

    private var data: DoubleArray = bufferWithData

    init {
        ensureCapacity(10)
    }

    override fun ensureCapacity(minCapacity: Int) {
        if (data.size < minCapacity) {
            // Grows to the larger of the request and double the current length, e.g. length 3
            // asked for 10 gives 10, while length 8 gives 16.
            val newCapacity = minCapacity.coerceAtLeast(data.size * 2)
            data = data.copyOf(newCapacity)
        }
    }

    /**
     * Starts at the seed array's length, so the seed values count as filled elements.
     */
    private var size = bufferWithData.size

    override fun size(): Int = size

    fun append(d: Double) {
        ensureCapacity()
        data[size()] = d
        size++
    }

    override fun toArray(): DoubleArray = data.copyOf(size())
}
