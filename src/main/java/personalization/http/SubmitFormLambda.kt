package personalization.http

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth

/**
 * Holds value so it can be passed wherever a (HttpRequestBuilder) -> Unit is expected.
 */
internal class SubmitFormLambda(private val value: String): (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.bearerAuth(value)
    }
}
