/*
 * Sets a default User-Agent header for requests built through Ktor's DefaultRequest plugin. The
 * header joins a fixed SDK prefix with the host app's package name and version, which are read
 * from the Environment.
 */
package app.http

import app.device.DeviceInfo
import app.device.Environment
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.userAgent

class UserAgentInstaller(private val environment: Environment) : (DefaultRequest.DefaultRequestBuilder) -> Unit {

    override fun invoke(install: DefaultRequest.DefaultRequestBuilder) {
        install.headers(UserAgentHeaderSetter(environment = environment, install = install))
    }


    private class UserAgentHeaderSetter(private val environment: Environment,
                                        private val install: DefaultRequest.DefaultRequestBuilder) : (HeadersBuilder) -> Unit {

        override fun invoke(headers: HeadersBuilder) {

            val deviceInfo = DeviceInfo(environment)
            // For example, package name "a.b" and version "1.0" give the prefix, a space, then
            // "a.b/1.0".
            install.userAgent("com.example.sdk/2.4.33 " + deviceInfo.packageName + "/" +
                        deviceInfo.appVersion)
        }

    }
}
