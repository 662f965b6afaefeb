package personalization4

import android.app.Activity
import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import personalization2.Configuration
import personalization2.Personalization
import personalization2.PersonalizationManager
import personalization.api.ChangePasswordRequest
import personalization.api.ChangeSecurityQuestionParameter
import personalization.api.ConfirmMarketingRequest
import personalization.api.CreateIdVerificationSessionRequest
import personalization.api.CreateProfileRequest
import personalization.api.DeactivateAccountRequest
import personalization.api.DeleteIdVerificationSessionRequest
import personalization.api.DeleteUserProfileRequest
import personalization.api.GetIdVerificationSessionRequest
import personalization.api.UpdateProfileRequest
import data.LibResult

class PersonalizationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var persoManager: PersonalizationManager

    /**
     * These names must match the channel names used on the Dart side.
     */
    private val methodChannelName = "belteria.personalization/methodChannel"
    private val eventChannelName = "belteria.personalization/eventChannel"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, methodChannelName)
        methodChannel.setMethodCallHandler(this)

        val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, eventChannelName)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                // Only the most recent listener's sink is kept. It is null while nobody listens.
                eventSink = sink
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }

        })
        // The application context outlives any activity, so "init" and "getLogsFile" work even
        // before an activity attaches.
        this.context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                // Without config the call fails with code "1" before any state changes, so
                // persoManager stays unassigned.
                val config = call.argument<String>("config") ?: run {
                    result.error("1", "Missing argument 'config'", null)
                    return
                }
                // The flag is false when absent or null.
                val isDebugMode = call.argument<Boolean?>("isDebugMode") ?: false
                Personalization.setLoggingEnabled(isDebugMode);
                val cfg = Configuration.fromJson(config)
                // This is the only place persoManager is assigned. Calling "init" again replaces
                // the manager for all later calls.
                this.persoManager = Personalization.create(this.context, cfg)
                replyEmpty(result)
            }

            "getLogsFile" -> {
                val logs = Personalization.getLogs(this.context)
                result.success(logs)

            }

            "setConsoleLoggingEnabled" -> {
                val isDebugMode = call.argument<Boolean?>("isDebugMode") ?: false
                Personalization.setLoggingEnabled(isDebugMode);
                replyEmpty(result)
            }

            "getConfiguration" -> runCall(call, result) {
                this.persoManager.getConfig()
            }

            "getUserStatus" -> runCall(call, result) {
                this.persoManager.requestUserStatus()
            }

            "confirmMarketing" -> runCall(call, result) {
                // The !! makes a missing argument or a null parse result throw inside the block.
                // The same applies to every fromJson route below.
                val data = call.argument<String>("data")!!
                val req = ConfirmMarketingRequest.fromJson(data)!!
                this.persoManager.confirmMarketing(req)
            }

            "createIdVerificationSession" -> runCall(call, result) {
                // documentType arrives as a string and is parsed to Int, so "2" becomes 2. A
                // non-numeric value throws.
                val documentType = call.argument<String>("documentType")!!.toInt()
                this.persoManager.createIdVerificationSession(
                    CreateIdVerificationSessionRequest(documentType)
                )
            }

            "getIdVerificationSessionInfo" -> runCall(call, result) {
                // sessionId is optional: when absent, the no-argument overload is used; otherwise
                // the string is parsed as a Long, and a non-numeric value throws
                // NumberFormatException inside the block.
                val sessionId = call.argument<String?>("sessionId")?.toLong()
                if (sessionId == null) {
                    this.persoManager.getIdVerificationSessionInfos()
                } else {
                    this.persoManager.getIdVerificationSessionInfo(GetIdVerificationSessionRequest(sessionId))
                }
            }

            "deleteIdVerificationSessionInfo" -> runCall(call, result) {
                val sessionId = call.argument<String>("sessionId")!!.toLong()
                this.persoManager.deleteIdVerificationSessionInfo(
                    DeleteIdVerificationSessionRequest(sessionId)
                )
            }

            "getLoginParameters" -> runCall(call, result) {
                this.persoManager.getSession()
            }

            "login" -> runCall(call, result) {
                // A missing code or verifier is passed on as an empty string rather than rejected
                // here.
                val code = call.argument<String?>("code") ?: ""
                val verifier = call.argument<String?>("codeVerifier") ?: ""
                this.persoManager.login(code, verifier)
            }

            "getUserProfile" -> runCall(call, result) {
                this.persoManager.requestUserProfile()
            }

            "createProfile" -> runCall(call, result) {
                val data = call.argument<String>("data")!!
                val req = CreateProfileRequest.fromJson(data)!!
                this.persoManager.createProfile(req)
            }

            "getOpenIdUserInfo" -> runCall(call, result) {
                this.persoManager.requestOpenIdUserInfo()
            }

            "refreshToken" -> runCall(call, result) {
                this.persoManager.refreshToken()
            }

            "logout" -> {
                // This runs on the calling thread and, unlike runCall, checks neither lateinit
                // field first. It needs a prior "init" and an attached activity.
                this.persoManager.logout()
                activity.runOnUiThread {
                    replyEmpty(result)
                }
            }

            "clearCache" -> {
                this.persoManager.clearCache()
                // This replies with null, whereas replyEmpty sends an empty string.
                result.success(null)
            }

            "updateProfile" -> runCall(call, result) {
                val data = call.argument<String>("data")!!
                val req = UpdateProfileRequest.fromJson(data)!!
                this.persoManager.updateProfile(req)
            }

            "canDeleteUserProfile" -> runCall(call, result) {
                this.persoManager.canDeleteUserProfile()
            }

            "deactivateUserProfile" -> runCall(call, result) {
                val data = call.argument<String>("data")!!
                val req = DeactivateAccountRequest.fromJson(data)!!
                this.persoManager.deactivateAccount(req)
            }

            "deleteUserProfile" -> runCall(call, result) {
                val data = call.argument<String>("data")!!
                val req = DeleteUserProfileRequest.fromJson(data)!!
                this.persoManager.deleteUserProfile(req)
            }

            "refreshProfile" -> runCall(call, result) {
                this.persoManager.refreshProfile()
            }

            "changeSecurityQuestion" -> runCall(call, result) {
                val str = call.argument<String>("parameter")!!
                val param = ChangeSecurityQuestionParameter.fromJson(str)!!
                val userPropertyId = call.argument<String>("userPropertyId")!!
                this.persoManager.changeSecurityQuestion(userPropertyId, param)
            }

            "changePassword" -> runCall(call, result) {
                val data = call.argument<String>("data")!!
                val req = ChangePasswordRequest.deserializeFromString(data)!!
                this.persoManager.changePassword(req)
            }

            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The activity is replaced after a configuration change, so later replies are posted
        // through the current one.
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {}

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    // Runs the call in the background and sends its JSON result back on the UI thread.
    private fun runCall(
        call: MethodCall,
        channelResult: MethodChannel.Result,
        codeBlock: suspend () -> LibResult<*>
    ) {
        GlobalScope.launch {
            // Both lateinit fields are checked because every reply is posted through the activity
            // and every block uses the manager, which only "init" assigns; reading either one
            // unset would throw.
            if (!this@PersonalizationPlugin::activity.isInitialized || !this@PersonalizationPlugin::persoManager.isInitialized) {
                Log.e("PERSO_PLUGIN", "plugin not initialized")
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    channelResult.error("1", "PersonalizationPlugin is not initialized", null)
                }
                return@launch
            }
            try {
                // The block runs inside the coroutine, so suspending manager calls stay off the
                // platform thread, and only the JSON string is handed back.
                val result = codeBlock().toJson()
                // Flutter results are delivered on the main thread, so the reply is posted through
                // the activity.
                activity.runOnUiThread {
                    replyWith(channelResult, result)
                }
            } catch (e: Throwable) {
                Log.e("PERSO_PLUGIN", "Exception in ${call.method}", e)
                activity.runOnUiThread {
                    channelResult.error("1", e.message ?: e.toString(), null)
                }
            }
        }
    }

    /**
     * Callers receive an empty string rather than null.
     */
    private fun replyEmpty(result: MethodChannel.Result) {
        result.success("")
    }

    private fun replyWith(result: MethodChannel.Result, value: String) {
        result.success(value)
    }
}
