package payment

import app.device.Environment
import app.logging.LogFileRotator

/**
 * Creates the "BELTERIA_PAYMENT" [LogFileRotator] for the given [context].
 */
public fun createClient(
    context: Environment,
): LogFileRotator = LogFileRotator("BELTERIA_PAYMENT", context)
