/*
 * Represents an array whose element is a generic type, such as `List<String>[]`. It compares equal
 * to any `GenericArrayType` with an equal component type, hashes on that type, and names itself
 * with the element's name plus "[]".
 */
package app.reflect

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type

/**
 * A runtime implementation of [GenericArrayType].
 */
internal class GenericArrayTypeImpl(
    private val elementType: Type,
) : GenericArrayType, Type {
    override fun getGenericComponentType(): Type = elementType

    override fun equals(other: Any?): Boolean = other is GenericArrayType && genericComponentType == other.genericComponentType

    override fun hashCode(): Int = genericComponentType.hashCode()

    override fun getTypeName(): String = typeNameOf(elementType) + "[]"

    override fun toString(): String = typeName
}
