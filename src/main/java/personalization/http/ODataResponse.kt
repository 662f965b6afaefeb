package personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization3.NoCapitalization

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.ODataResponse")
@NoCapitalization
internal data class ODataResponse<T>(

    @SerialName("@odata.context")
    val context: String,

    val value: T,
)
