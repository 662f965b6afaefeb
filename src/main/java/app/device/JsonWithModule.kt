/*
 * Builds a Json whose serializers module registers CommonError as a polymorphic subclass of
 * AppError, exposed both as a top-level value and through an object wrapper.
 */
package app.device

import app.error.AppError
import app.error.CommonError
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

public val appSerializersModule: SerializersModule =
    SerializersModule {
        // Without this registration, encoding a CommonError through an AppError-typed value fails.
        polymorphic(AppError::class) {
            subclass(CommonError.serializer())
        }
    }

@OptIn(ExperimentalSerializationApi::class)
public val jsonWithModule: Json =
    Json {
        serializersModule = appSerializersModule
        encodeDefaults = true
        explicitNulls = true
        // Unknown keys are skipped and lenient parsing accepts loose input, so decoding tolerates
        // extra fields.
        ignoreUnknownKeys = true
        isLenient = true
    }

/** The module-aware JSON as the error classes name it: JsonWithModule.encodeToString and JsonWithModule.json. */
public object JsonWithModule {
    public val json: Json get() = jsonWithModule

    public fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String =
        jsonWithModule.encodeToString(serializer, value)
}
