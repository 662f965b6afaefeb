/*
 * Converts battery readings into ActivityMonitor.ActivityEvent callbacks. start registers a
 * battery-change receiver and also posts one event with the current capacity. stop unregisters the
 * receiver. Every callback is launched on the shared scope rather than called directly from the
 * receiver.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BatteryMonitor(
    private val context: Environment,
    private val callback: (ActivityMonitor.ActivityEvent) -> Unit
) {
    val scope: CoroutineScope = MainScope()
    
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Missing extras default to -1. Integer division truncates, so level 45 with scale 50
            // gives 90, and level 1 with scale 3 gives 33.
            val batteryPercent = (level * 100) / scale
            
            scope.launch {
                callback(ActivityMonitor.ActivityEvent(batteryPercent))
            }
        }
    }
    
    fun start() {
        context.context.registerReceiver(
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        
        val batteryManager = context.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val initialLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        scope.launch {
            callback(ActivityMonitor.ActivityEvent(initialLevel))
        }
    }
    
    fun stop() {
        // runCatching swallows the IllegalArgumentException Android throws for a receiver that is
        // not registered, so stop can run before start or more than once.
        runCatching {
            context.context.unregisterReceiver(receiver)
        }
    }
}
