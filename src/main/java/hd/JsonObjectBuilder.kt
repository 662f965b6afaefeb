/*
 * Gathers JSON object entries; putting an existing key replaces it and returns the old element.
 */
package hd

public class JsonObjectBuilder {
    private val content = mutableMapOf<String, JsonElement>()
    public fun build(): JsonObject = JsonObject(content)
    public fun put(key: String, element: JsonElement): JsonElement? = content.put(key, element)
}
