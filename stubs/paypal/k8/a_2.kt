// Stand-in for the PayPal risk SDK (it talks to PayPal and can't run here): the one entry that the app
// calls, under the SDK's shipped names. It makes a pairing id locally instead of registering it at PayPal.
package k8

import android.content.Context
import java.util.UUID

class a_2 private constructor() {

    /** Makes a new pairing id (32 hex digits) for [source] in version [appVersion] of the app. */
    fun C(context: Context, source: b_2, appVersion: String?, additionalData: Map<String, String>): String =
        UUID.randomUUID().toString().replace("-", "")

    companion object {
        private val instance = a_2()

        /** The SDK's single instance. */
        fun v(): a_2 = instance
    }
}
