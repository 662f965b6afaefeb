package app.device

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** A class with information about the current device. */
public class DeviceInfo(
    /** The environment to gather information from. */
    environment: Environment
) {
    /** The name of the platform ("Android"). */
    public val platform: String = "Android"

    /** The version string of the current operation system. */
    public val release: String = Build.VERSION.RELEASE

    /** The name of the device. */
    public val deviceName: String = fetchDeviceName(environment)

    /** The model name of the current device. */
    public val model: String = Build.MODEL

    /** The version name of this app executing on this device. */
    public val appVersion: String = fetchVersionName(environment)

    /** The localized name of this app executing on this device. */
    public val appName: String = fetchAppName(environment)

    /** The package name of this application. */
    public val packageName: String = fetchPackageName(environment)
}

/**
 * Reads the package name from the context, not from the manifest.
 */
private fun DeviceInfo.fetchPackageName(environment: Environment): String =
    environment.context.packageName

private fun DeviceInfo.fetchAppName(environment: Environment): String =
    environment.context.applicationInfo.run {
        // A labelRes of 0 means the label has no string resource, so the raw manifest label is
        // used; otherwise the resource is resolved in the current locale.
        if (labelRes == 0) nonLocalizedLabel.toString()
        else environment.context.getString(labelRes)
    }

private fun DeviceInfo.fetchVersionName(environment: Environment): String {
    val packageManager = environment.context.packageManager
    val packageName = environment.context.packageName
    val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
    // Flags of 0 ask for no extra package data; only versionName is read.
    return packageInfo!!.versionName!!
}

// Prefers the Bluetooth name on older releases, then the global device name, then the model.
private fun DeviceInfo.fetchDeviceName(environment: Environment): String {
    // Up to Android S, a set Bluetooth name wins and returns early, skipping the global lookup.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
        Settings.Secure.getString(environment.context.contentResolver, "bluetooth_name")
            ?.let { return it }
    }
    // Either setting may be absent, so Build.MODEL keeps the result non-null.
    return Settings.Global.getString(environment.context.contentResolver, "device_name")
        ?: Build.MODEL
}
