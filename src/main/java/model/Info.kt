/*
 * Holds a kotlinx.serialization record as one decoded tree: Info owns InfoLink entries, each with
 * AdditionalLink entries and one Properties, plus an Affected holder. Nearly every field defaults
 * to null, so absent keys decode without error.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key "id" fills infoId, while every other key matches its property name.
 */
@Serializable
data class Info(
    val type: String? = null,
    val providerCode: String? = null,
    @SerialName("id")
    val infoId: String? = null,
    val version: Long? = null,
    val priority: String? = null,
    val blockingType: String? = null,
    val timestamps: Timestamps? = null,
    val infoLinks: List<InfoLink>? = null,
    val affected: Affected? = null
) {
    /**
     * Prints only id and type, in place of the data-class output that would list every nested link
     * and affected item.
     */
    override fun toString(): String = "Info(id=$infoId, type=$type)"

    @Serializable
    data class AdditionalLink(
        val id: String? = null,
        val urlText: String? = null,
        val url: String? = null,
        val subtitle: String? = null,
        val type: String? = null,
        val path: String? = null,
        val fileName: String? = null,
        val virtPath: String? = null,
        val linkText: String? = null,
        val linkTarget: String? = null,
        val size: Long? = null,
    )

    /**
     * Lines, places and stops stay null, not empty, when their keys are absent.
     */
    @Serializable
    data class Affected(
        val lines: List<Transportation>? = null,
        val places: List<Location2>? = null,
        val stops: List<Location2>? = null
    )

    /**
     * properties has no default, so decoding an InfoLink whose input lacks that key fails, unlike
     * every other field here.
     */
    @Serializable
    data class InfoLink(
        val language: String? = null,
        val urlText: String? = null,
        val url: String? = null,
        val content: String? = null,
        val subtitle: String? = null,
        val title: String? = null,
        val additionalText: String? = null,

        val htmlText: String? = null,
        val wapText: String? = null,
        val smsText: String? = null,
        val speechText: String? = null,
        val attachments: String? = null,
        val image: String? = null,
        val internalNotes: String? = null,
        val additionalLinks: List<AdditionalLink>? = null,
        val properties: Properties
    ) {
        /**
         * Some names repeat from InfoLink and Info, such as htmlText and providerCode, but nothing
         * here keeps those copies in step.
         */
        @Serializable
        data class Properties(
            val publisher: String? = null,
            val infoType: String? = null,
            val incidentDateTime: String? = null,
            val providerCode: String? = null,
            val htmlText: String? = null,
            val speechText: String? = null,
            val smsText: String? = null,
            val wapText: String? = null,
            val subnet: String? = null
        )
    }
}
