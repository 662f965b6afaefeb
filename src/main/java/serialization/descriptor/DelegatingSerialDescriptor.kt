/*
 * Wraps another SerialDescriptor under a different serialName and forwards every other property
 * and element query to it unchanged. The wrapped structure is therefore described exactly as
 * before, except for the name it reports.
 */
package serialization.descriptor

public class DelegatingSerialDescriptor(
    override val serialName: String,
    private val original: SerialDescriptor
) : SerialDescriptor {
    override val isNullable: Boolean
        get() = original.isNullable
    override val elementsCount: Int
        get() = original.elementsCount
    override val annotations: List<Annotation>
        get() = original.annotations
    override val isInline: Boolean
        get() = original.isInline
    override val kind: SerialKind
        get() = original.kind

    /**
     * Element lookups go straight to the original, so indices and names match it exactly, and
     * unknown names or bad indices are handled however the original handles them.
     */
    override fun getElementName(index: Int): String = original.getElementName(index)
    override fun getElementIndex(name: String): Int = original.getElementIndex(name)
    override fun getElementAnnotations(index: Int): List<Annotation> = original.getElementAnnotations(index)
    override fun getElementDescriptor(index: Int): SerialDescriptor = original.getElementDescriptor(index)
    override fun isElementOptional(index: Int): Boolean = original.isElementOptional(index)
}
