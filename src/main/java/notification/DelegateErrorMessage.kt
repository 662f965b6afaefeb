package notification

import app.controller.Controller

/**
 * The message is built only when invoked, so the delegate's toString runs lazily.
 */
class DelegateErrorMessage(internal val delegate: Controller.Delegate) : () -> Any {
    override fun invoke(): Any = "Exception while informing delegate $delegate"
}
