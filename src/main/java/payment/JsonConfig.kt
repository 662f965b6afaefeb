package payment

import hd.Json
import serialization.json.JsonNamingStrategy

/**
 * Unknown keys are skipped, and default-valued properties are left out when encoding.
 */
internal val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = false
}

internal val prettyJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = false
    // For example, serial name "code" is written as "Code"; empty names stay unchanged.
    namingStrategy = JsonNamingStrategy { _, _, serialName ->
        // Capitalize only the first letter of the serial name
        if (serialName.isNotEmpty()) {
            serialName[0].uppercaseChar() + serialName.substring(1)
        } else {
            serialName
        }
    }
    prettyPrint = true
    prettyPrintIndent = "  "
}
