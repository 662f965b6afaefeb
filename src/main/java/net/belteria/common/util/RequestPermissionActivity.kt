package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RequestPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is a comma-separated list of permission names; without it the activity throws
        // before requesting anything.
        val permissions = intent.getStringExtra("Permissions")?.split(",")?.toTypedArray()
            ?: throw IllegalArgumentException("No Permissions to request given!")
        ActivityCompat.requestPermissions(this, permissions, 0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array means the request was interrupted and counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        pendingContinuation?.resume(granted)
        // Cleared after resuming so a later result cannot resume the same continuation a second
        // time.
        pendingContinuation = null
        finish()
    }

    companion object {

        /**
         * Shared by all instances and holds at most one waiting caller; a new setter call replaces
         * it and resumes the replaced caller with false.
         */
        private var pendingContinuation: Continuation<Boolean>? = null

        // Resumed with the permission result once the user has answered.
        fun setPendingContinuation(continuation: Continuation<Boolean>?) {
            pendingContinuation?.takeIf { it !== continuation }?.resume(false)
            pendingContinuation = continuation
        }
    }
}
