/*
 * Provides a runtime instance of the UpperCaseApi annotation interface that reports UpperCaseApi
 * as its annotation type.
 */
package app.payment3

import ticketing.UpperCaseApi

class UpperCaseApiAnnotation : UpperCaseApi {
    override fun annotationType(): Class<out Annotation> {
        return UpperCaseApi::class.java
    }

    override fun equals(other: Any?): Boolean {
        if (other !is UpperCaseApi) return false
        // other annotations are all equivalent...
        return true
    }

    /**
     * A constant 0 keeps hashing consistent with equals, which treats every UpperCaseApi as equal.
     */
    override fun hashCode(): Int = 0

    override fun toString(): String {
        return "@net.belteria.ticketing.UpperCaseAPI()"
    }
}
