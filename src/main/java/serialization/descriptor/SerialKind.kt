/*
 * Sealed descriptor kinds whose hashCode comes from toString, the simple class name such as
 * EnumKind.
 */
package serialization.descriptor

public sealed class SerialKind {
    public object EnumKind : SerialKind()

    public object ContextualKind : SerialKind()

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = this::class.simpleName!!
}
