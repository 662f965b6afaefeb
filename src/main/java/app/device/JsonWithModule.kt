package app.device

import app.error.AppError
import app.error.CommonError
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Registers CommonError as the only concrete AppError, so values typed as AppError can be encoded
 * and decoded polymorphically.
 */
public val appSerializersModule: SerializersModule =
    SerializersModule {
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
        ignoreUnknownKeys = true
        isLenient = true
    }
