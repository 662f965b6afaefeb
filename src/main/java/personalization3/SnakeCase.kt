@file:OptIn(ExperimentalSerializationApi::class)

package personalization3

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

/**
 * Marks a class whose JSON keys are written in snake_case. @SerialInfo puts it into the class's
 * descriptor annotations, where the json naming strategies look for it.
 */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class SnakeCase

/**
 * Marks a class whose JSON keys keep their names as written, without the capitalized first letter.
 */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class NoCapitalization
