/*
 * Serializable result of a profile-deletion check, nesting per-service check results and, under
 * each, the individual performed checks, each level with its own Long summaryResult.
 */
package personalization.api

/**
 * The serial names use a package prefix that differs from the Kotlin package, so moving or
 * renaming the class leaves the serialized type name unchanged. Only confirmationCode has a
 * default; the other fields must be present when decoding.
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("net.belteria.personalization.api.CanDeleteUserProfileResult")
data class CanDeleteUserProfileResult(
    val confirmationCode: String? = null,
    val checkResults: List<CheckResult>,
    val summaryResult: Long,
) {
    /**
     * Results for one named service.
     */
    @kotlinx.serialization.Serializable
    @kotlinx.serialization.SerialName("net.belteria.personalization.api.CanDeleteUserProfileResult.CheckResult")
    data class CheckResult(
        val serviceName: String,
        val performedChecks: List<PerformedCheck>,
        val summaryResult: Long,
    ) {
        /**
         * A single check; all four fields are required.
         */
        @kotlinx.serialization.Serializable
        @kotlinx.serialization.SerialName("net.belteria.personalization.api.CanDeleteUserProfileResult.CheckResult.PerformedCheck")
        data class PerformedCheck(
            val name: String,
            val code: Long,
            val result: Long,
            val properties: Map<String, String>,
        )
    }
}
