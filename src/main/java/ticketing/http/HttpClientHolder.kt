package ticketing.http

import app.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.util.AttributeKey

object HttpClientHolder {
  /**
   * The logger is built on first use, not when the object loads.
   */
  private val loggerHolder = lazy(KtorLoggerSupplier)

  private fun resolveLogger(): Logger = loggerHolder.value

  val logger: Logger
    get() = resolveLogger()

  // Requests carrying this attribute set to true are left out of the HTTP logging
  internal val disableLoggingKey = AttributeKey<Boolean>("disableLogging")

  /**
   * One client, created with this object, is shared by every module.
   */
  val httpClient: HttpClient = HttpClient(HttpClientSetup::configureClient)
}
