/*
 * Lazy log message for the tracking bundle request, without argument values.
 */
package app.controller

private object LogSendTrackingBundle : () -> Any {
    override fun invoke() = "sendTrackingBundleRequest(infos:, isCheckOut:)"
}
