package app.device

import android.content.Context
import storage.file.AppStorage

actual class Environment(ctx: Context) {
    val context: Context = ctx
    actual val store = AppStorage(ctx)
    /**
     * Values live in one fixed shared-preferences file; renaming it loses stored values.
     */
    actual val preferences : KeyValueStore = SharedPrefsStore(ctx, "belteria")
}
