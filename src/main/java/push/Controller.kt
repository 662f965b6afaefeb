/*
 * Push subscription contract. The suspend calls return a nullable BelteriaError, and the two list
 * getters pair that error with a nullable list, error first. getProfile is a plain call that may
 * return null.
 */
package push

import app.error.BelteriaError
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile

/**
 * The push calls of the plugin; a null BelteriaError means success.
 */
interface Controller {
    suspend fun getSubscribedStops(): Pair<BelteriaError?, List<NotificationStop>?>
    /**
     * Unsubscribing takes push ids, whereas subscribeStops takes whole NotificationStop objects.
     */
    suspend fun unsubscribeStops(pushIds: List<Long>): BelteriaError?
    suspend fun getSubscribedLines(): Pair<BelteriaError?, List<NotificationLine>?>
    suspend fun subscribeStops(stops: List<NotificationStop>): BelteriaError?
    suspend fun unsubscribeLines(pushIds: List<Long>): BelteriaError?
    suspend fun subscribeLines(lines: List<NotificationLine>): BelteriaError?
    suspend fun setEnabled(value: Boolean): BelteriaError?
    fun getProfile(): Profile?
    suspend fun register(referenceCode: String): BelteriaError?
    suspend fun updateToken(token: String): BelteriaError?
}
