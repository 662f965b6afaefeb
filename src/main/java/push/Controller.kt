package push

import app.error.AppError
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile

/**
 * The push calls of the plugin; a null AppError means success.
 */
interface Controller {
    suspend fun getSubscribedStops(): Pair<AppError?, List<NotificationStop>?>
    suspend fun unsubscribeStops(pushIds: List<Long>): AppError?
    suspend fun getSubscribedLines(): Pair<AppError?, List<NotificationLine>?>
    suspend fun subscribeStops(stops: List<NotificationStop>): AppError?
    suspend fun unsubscribeLines(pushIds: List<Long>): AppError?
    suspend fun subscribeLines(lines: List<NotificationLine>): AppError?
    suspend fun setEnabled(value: Boolean): AppError?
    fun getProfile(): Profile?
    suspend fun register(referenceCode: String): AppError?
    suspend fun updateToken(token: String): AppError?
}
