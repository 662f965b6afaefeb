package app.buffer

/** A buffer of values of array type [T] that grows as values are appended. */
abstract class GrowableBuffer<T> {
    abstract fun size(): Int

    /** Makes room for [minCapacity] values, by default one more than it holds. */
    abstract fun ensureCapacity(minCapacity: Int = size() + 1)

    abstract fun toArray(): T
}
