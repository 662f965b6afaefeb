package checkin.bridge

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

// Shared Json instance used to encode and decode the bridge payloads.
@OptIn(ExperimentalSerializationApi::class)
val json = Json { ignoreUnknownKeys = true }
