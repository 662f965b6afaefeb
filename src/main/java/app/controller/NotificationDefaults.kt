package app.controller

/** Used when the app's manifest names no notification icon. */
object NotificationDefaults {
    val SMALL_ICON = android.R.drawable.ic_dialog_info
}
