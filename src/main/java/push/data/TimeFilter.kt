package push.data

import kotlinx.serialization.json.JsonObject

/** A time window of a subscription, passed between Dart and the server as it is. */
typealias TimeFilter = JsonObject
