package push

import app.device.Environment
import app.error.BelteriaError
import app.ktor.PushHttpClient
import app.logging.LoggerFactory
import app.ticket.ContextHolder
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile
import push.data.Subscription

/**
 * Keeps push subscriptions on the server and mirrors them in local storage; most calls return
 * NotRegistered until register has stored a profile.
 */
class ControllerImpl(
    val baseurl: String,
    val channel: String,
    private val context: Environment,
    private val logFilePath: String
) : Controller {

    private val store = Storage(channel, context)
    private val logger by lazy { LoggerFactory.createLogger("Push") }

    private val api = PushHttpClient(baseurl, channel)


    override suspend fun getSubscribedStops(): Pair<BelteriaError?, List<NotificationStop>?> {
        val profile = getProfile() ?: return Pair(PushError(ErrorReason.NotRegistered), null)
        if (store.hasFreshStops()) return Pair(null, store.stops)
        return try {
            val subscribedStops = api.subscribedStops(profile.referenceCode)
            store.saveStopsAndSync(subscribedStops)
            Pair(null, subscribedStops)
        } catch (exception: Throwable) {
            // On failure the error is returned together with the stored stops, so callers still
            // get the last known list.
            Pair(PushError.fromThrowable(exception), store.stops)
        }
    }

    override suspend fun unsubscribeStops(pushIds: List<Long>): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        try {
            api.unsubscribe(Subscription.Kind.Stop, pushIds, profile.referenceCode)
        } catch (exception: Throwable) {
            logger.error("unsubscribe", exception) { "failed" }
            return PushError.fromThrowable(exception)
        }
        // The local copy changes only after the server accepted the removal; a failed call leaves
        // the stored ids untouched.
        store.deleteStops(pushIds)
        return null
    }

    override suspend fun getSubscribedLines(): Pair<BelteriaError?, List<NotificationLine>?> {
        // Fresh cached lines are returned before the profile check, so they come back even when no
        // profile is stored.
        if (store.hasFreshLines()) return Pair(null, store.lines)
        val profile = getProfile() ?: return Pair(PushError(ErrorReason.NotRegistered), null)
        return try {
            val subscribedLines = api.subscribedLines(profile.referenceCode)
            store.saveLinesAndSync(subscribedLines)
            Pair(null, subscribedLines)
        } catch (exception: Throwable) {
            Pair(PushError.fromThrowable(exception), store.lines)
        }
    }

    override suspend fun subscribeStops(stops: List<NotificationStop>): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        ContextHolder.context = context
        val pushIds = try {
            api.subscribe(Subscription.Kind.Stop, stops.map { Subscription(it) }, profile.referenceCode)
        } catch (exception: Throwable) {
            logger.error("subscribeStops", exception) { "failed" }
            return PushError.fromThrowable(exception)
        }
        // The nth returned id is written into the nth stop, which mutates the caller's objects
        // before they are stored.
        pushIds.forEachIndexed { index, pushId -> stops[index].pushId = pushId }
        store.setStops(stops)
        return null
    }

    override suspend fun unsubscribeLines(pushIds: List<Long>): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        try {
            api.unsubscribe(Subscription.Kind.Service, pushIds, profile.referenceCode)
        } catch (exception: Throwable) {
            logger.error("unsubscribe", exception) { "failed" }
            return PushError.fromThrowable(exception)
        }
        store.deleteLines(pushIds)
        return null
    }

    override suspend fun subscribeLines(lines: List<NotificationLine>): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        ContextHolder.context = context
        val pushIds = try {
            api.subscribe(Subscription.Kind.Service, lines.map { Subscription(it) }, profile.referenceCode)
        } catch (exception: Throwable) {
            logger.error("subscribeLines", exception) { "failed" }
            return PushError.fromThrowable(exception)
        }
        // Ids are paired with lines by position, as for stops.
        pushIds.forEachIndexed { index, pushId -> lines[index].pushId = pushId }
        store.setLines(lines)
        return null
    }

    override suspend fun setEnabled(value: Boolean): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        return updateProfile(profile.copy(active = value))
    }

    override fun getProfile(): Profile? {
        return store.getPushProfile()
    }

    override suspend fun register(referenceCode: String): BelteriaError? {
        val profile = Profile(
            type = Profile.ProfileType.FIREBASE,
            reference = referenceCode,
            active = true,
            genericMessages = false
        )
        try {
            val pushId = api.registerProfile(profile)
            // The stored profile carries the id the server assigned, which the built profile
            // lacks.
            store.setPushProfile(profile.copy(id = pushId))
        } catch (registerError: Throwable) {
            // On failure, fetch the existing profile for this reference code instead
            try {
                val existing = api.getProfile(profile.referenceCode)
                store.setPushProfile(existing)
            } catch (getProfileError: Throwable) {
                // If both calls fail, the registration error is reported rather than the lookup
                // error.
                return PushError.fromThrowable(registerError)
            }
            return null
        }
        return null
    }

    override suspend fun updateToken(token: String): BelteriaError? {
        val profile = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        return updateProfile(profile.copy(reference = token))
    }

    private suspend fun updateProfile(profile: Profile): BelteriaError? {
        val current = getProfile() ?: return PushError(ErrorReason.NotRegistered)
        // An unchanged profile makes no server call and reports success.
        if (current == profile) return null
        try {
            api.deleteProfile(profile, current.referenceCode)
        } catch (error: Throwable) {
            return PushError.fromThrowable(error)
        }
        // The new profile is stored only after the server call succeeded, so a failure keeps the
        // old one.
        store.setPushProfile(profile)
        return null
    }
}
