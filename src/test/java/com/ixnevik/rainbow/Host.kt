package com.ixnevik.rainbow

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.clj.fastble.BleManager
import com.google.gson.Gson
import com.tencent.smtt.sdk.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Plays Android's part for RunApp and the tests: starts the launcher activity from the manifest,
 * hands each started screen its intent and each finished one's result back, and lets the main
 * looper run a task at a time on the virtual clock (robolectric.properties instruments the app's
 * classes, so that their System.currentTimeMillis follows it too). The phone's music volume starts at 7 of 15. It also plays the robot, which is not rebuilt: Bluetooth is on
 * and one BLE device is in range through Robolectric's shadows; it accepts a GATT connection
 * (or refuses it) and offers the service and characteristic that the app writes to.
 */
class Host(robotName: String = "BM-1", acceptsConnection: Boolean = true) {
    val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager).adapter
    val robot = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    var robotGatt: BluetoothGatt? = null
    private val screens = ArrayList<ActivityController<out Activity>>()
    val current: Activity get() = screens.last().get()
    /** Called after every task the main looper runs, and at every change of screen. */
    var observer: (String?) -> Unit = {}

    init {
        // Only the starting point is real time. After this, time moves only when idle advances it.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Flag 0 shows no volume UI. The tests' expected volume codes assume 7 as the start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        shadowOf(adapter).setEnabled(true)
        shadowOf(robot).setName(robotName)
        // Runs when the app connects. The gatt is recorded and its service added before connect,
        // so discovery finds the characteristic.
        shadowOf(robot).setGattConnectionInterceptor { gatt ->
            robotGatt = gatt
            val service = BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(service)
            // A refusal reports a disconnect with a non-zero status instead of connecting.
            if (acceptsConnection) gatt.connect()
            else shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
        // The only device in range, so every scan finds just this robot.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(robot, null, -50, 0))
    }

    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no launcher activity.
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun start(intent: Intent): Activity {
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Screens form a stack: the last is current, as in Android's back stack.
        screens += Robolectric.buildActivity(screen, intent).setup()
        observer("${screen.simpleName} started")
        idle()
        return current
    }

    /** The page's JavaScript calling nativeBridge.request(json); the main looper then runs, unless idle is false. */
    fun request(json: String, idle: Boolean = true) {
        val bridge = page().getJavascriptInterface("nativeBridge")
        // Reflection, because the bridge is reached only by the name it was registered under.
        bridge.javaClass.getMethod("request", String::class.java).invoke(bridge, json)
        if (idle) idle()
    }

    /** The page's call of action, with params (a JSON string) and the callback cb. */
    fun call(action: String, params: String? = null, idle: Boolean = true) =
            request(Gson().toJson(mapOf("action" to action, "params" to params, "callback" to "cb")), idle)

    /** The page scanning (unless scan is false) and linking the robot. */
    fun link(scan: Boolean = true, idle: Boolean = true) {
        if (scan) call("bluetooth")
        call("link", "{\"peripheralID\":\"${robot.address}\"}", idle)
    }

    /** The page navigating to url, through the screen's WebViewClient. */
    fun navigate(url: String) {
        // Calls the client directly, so a page loads only if the client itself loads it.
        page().webViewClient.shouldOverrideUrlLoading(webView().view as android.webkit.WebView, url)
        idle()
    }

    fun key(code: Int) {
        current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Both down and up are sent, since a screen may act on either.
        current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Runs what is due on the main looper a task at a time, and so on while ms milliseconds pass. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // The end is fixed at the call. Tasks due before it run, each at its own time.
        val end = SystemClock.uptimeMillis() + ms
        while (screens.isNotEmpty()) {
            // Screens started for a result are set up first, then finished ones are popped, and
            // only then do tasks run.
            val started = shadowOf(current).nextStartedActivityForResult
            if (started != null) {
                start(started.intent)
            } else if (current.isFinishing) {
                finish()
            } else if (!looper.isIdle) {
                looper.runOneTask()
                observer(null)
            } else {
                val next = looper.nextScheduledTaskTime.toMillis()
                // A next time of 0 means nothing is scheduled, so the clock jumps straight to the
                // end. For example, idle(2_000) with a task due at +500 runs it at +500, then
                // moves on to +2 000.
                val to = if (next == 0L || next > end) end else next
                ShadowSystemClock.advanceBy(Duration.ofMillis(to - SystemClock.uptimeMillis()))
                // Returns only at the end with nothing due. An earlier target loops round and runs
                // its task.
                if (to == end && looper.isIdle) return observer(null)
            }
        }
    }

    private fun finish() {
        // Android's order: the top screen's result goes to the screen below before the finished
        // one is destroyed.
        val finished = screens.removeAt(screens.size - 1)
        val shadow = shadowOf(finished.get())
        observer("${finished.get().javaClass.simpleName} finished")
        if (screens.isNotEmpty()) {
            // The intent it was started with identifies the request that the result answers.
            shadowOf(current).receiveResult(finished.intent, shadow.resultCode, shadow.resultIntent)
        }
        finished.pause().stop().destroy()
    }

    fun webView(): WebView = current.findViewById(R.id.webView)

    fun page(): ShadowWebView = shadowOf(webView().view as android.webkit.WebView)

    /** The sound pool of the current screen, where the sounds it played are seen. */
    fun sounds(): SoundPool = current.javaClass.declaredFields.first { it.type == SoundPool::class.java }
            .also { it.isAccessible = true }.get(current) as SoundPool

    /**
     * Null until a gatt exists and something has been written to it. The bytes are read in the
     * default charset.
     */
    fun written(): String? = robotGatt?.let { shadowOf(it).latestWrittenBytes }?.let { String(it) }

    fun close() {
        // getInstance shares one manager across tests, so it is torn down after each one.
        BleManager.getInstance().destroy()
    }

    companion object {
        /**
         * These must match the UUIDs that the app writes to.
         */
        const val SERVICE = "0000fee0-0000-1000-8000-00805f9b34fb"
        const val CHARACTERISTIC = "0000fee2-0000-1000-8000-00805f9b34fb"
    }
}
