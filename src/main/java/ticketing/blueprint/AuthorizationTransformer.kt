package ticketing.blueprint

import app.device.JsonProvider
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * The `JsonTransformingSerializer` must be retrieved first, which is needed for the identification
 * of the content in the JSON.
 * After the transformation, it is fed into the serializer's deserialization method.
 */
object AuthorizationTransformer : JsonTransformingSerializer<Authorization>(Authorization.serializer()) {
   /**
    * Check if the `element` is a plain primitive instead of an object.
    * If so, replace it with an [Authorization] holding a single [DocumentType] of unknown type.
    */
   override fun transformDeserialize(element: JsonElement): JsonElement {
      // Any primitive, such as a string or number, is replaced and its value discarded.
      return if (element is JsonPrimitive) {
         // Built as a JsonElement because the result is decoded afterwards by
         // Authorization.serializer().
         JsonProvider.json.encodeToJsonElement(
            Authorization.serializer(),
            Authorization(
               documentTypes = listOf(DocumentType(type = DocumentType.UserType.Unknown))
            )
         )
      } else {
         // Objects and arrays pass through unchanged for normal decoding.
         element
      }
   }
}
