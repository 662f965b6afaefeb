/*
 * Details of one verification session returned by a lookup.
 */
package personalization.api

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.GetIdVerificationSessionInfo.Response")
data class GetIdVerificationSessionResponse(
    val id: Long,
    val sessionStatus: String,
    val documentType: String,
    val submittedDocumentType: String?,
    @Serializable(with = Iso8601DateTimeSerializer::class) val lastModified: DateTime,
) {
    override fun toString(): String =
        "Response(id=$id, sessionStatus=$sessionStatus, documentType=$documentType, " +
            "submittedDocumentType=$submittedDocumentType, lastModified=$lastModified)"
}
