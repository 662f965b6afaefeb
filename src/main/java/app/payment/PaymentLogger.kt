/*
 * Lazily creates one shared payment logger and exposes it module-wide.
 */
package app.payment

import app.logging.Logger
import app.logging.LoggerFactory

private val logger: Logger by lazy { LoggerFactory.getLogger("Payment") }

internal val paymentLogger: Logger
  get() = logger
