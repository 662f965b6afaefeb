/*
 * Adds the structured descriptor kinds, list, map, object and class, beneath SerialKind.
 */
package serialization.descriptor

public sealed class StructureKind : SerialKind() {

    public object ListKind : StructureKind()

    public object MapKind : StructureKind()

    public object ObjectKind : StructureKind()

    public object ClassKind : StructureKind()
}
