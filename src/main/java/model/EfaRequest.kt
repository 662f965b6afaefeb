/*
 * Builds a request URL from an Efa's protocol, host, port and credentials. The request name is
 * appended after a slash, so path "/x" and name "r" give "/x/r".
 */
package model

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath

fun URLBuilder.Companion.buildRequest(efa: Efa, requestName: String) =
    URLBuilder(
        URLProtocol.createOrDefault(
            efa.protocol
        ), efa.host, efa.port, efa.username, efa.password
    ).apply { encodedPath = efa.path + "/" + requestName }
