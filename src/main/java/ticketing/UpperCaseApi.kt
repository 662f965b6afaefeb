package ticketing

import kotlinx.serialization.SerialInfo

/** Marks a class whose serial names [JsonConfigs.capitalizedJson] writes with an upper-case first letter. */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class UpperCaseApi
