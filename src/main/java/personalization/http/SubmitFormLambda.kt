package personalization.http

import qa.c_2
import qa.j_2

/**
 * Holds value so it can be passed wherever a (c_2) -> Unit is expected.
 */
internal class SubmitFormLambda(private val value: String): (c_2) -> Unit {
    override fun invoke(builder: c_2) {
        j_2.b(builder, value)
    }
}
