/*
 * Hosts a local web page in a WebView and acts as its native side: the page calls request on the
 * object registered as nativeBridge with a JSON action, and the activity answers by running
 * JavaScript callbacks through postScript. The actions drive BLE scanning, connecting and command
 * writes through BleManager, plus looping background music and a one-shot effect from a SoundPool.
 * connectedDevice and currentBridge are shared by the bridge, the scan and GATT callbacks, the
 * volume keys and the result coming back from CreationActivity. onCreate must set up BleManager
 * and the sounds before requests arrive, and a confirmed back press tears everything down.
 */
package com.ixnevik.rainbow

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.ixnevik.rainbow.bean.BridgeBean
import com.ixnevik.rainbow.bean.CommandBean
import com.ixnevik.rainbow.bean.JsDeviceBean
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.gson.Gson
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_main.*

class HomeActivity : AppCompatActivity() {

    // Time of the last back press that showed the exit toast; zero until then, so the first press
    // always shows it.
    private var lastBackPressTime: Long = 0
    // Stays null until the first scan starts; onScanStarted then creates it or clears it, and
    // "link" looks up devices here by MAC.
    private var scannedDevices: ArrayList<BleDevice>? = null
    // Set by onConnectSuccess or by the device returned from CreationActivity, and cleared by
    // "unlink" and onDisConnected; null means commands are not written.
    private var connectedDevice: BleDevice? = null
    // Holds the most recent request; "link" reads its callback when it reports a device that is
    // already connected.
    private var currentBridge: BridgeBean? = null
    private lateinit var mAudioManager: AudioManager
    // Maps key 0 to the background music sample and key 1 to the effect sample, both loaded in
    // initSounds.
    private val soundIds = SparseIntArray()
    private lateinit var mSoundPool: SoundPool
    // Stream returned by the looping play call, kept so that "stopMusic" can stop that exact
    // stream.
    private var musicStreamId = 0

    // Bound to the main looper, so the delayed message hides the volume overlay on the UI thread.
    private val volumeHideHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // Any message hides the overlay; onKeyDown only ever sends what = 0.
            mVolLayout.visibility = View.INVISIBLE
        }
    }

    companion object {
        const val EXTRA_DEVICE = "device"
        const val CmdStop = "ZA1FFFFFFW"
    }

    // Each request is dispatched on its action string; every reply to the page goes through
    // postScript, which hands the JavaScript to the view's own queue.
    inner class JsBridge {
        @JavascriptInterface
        fun request(json: String) {
            // The whole request becomes currentBridge before dispatch, so later callbacks that
            // read currentBridge see the latest action.
            val bridgeBean = Gson().fromJson(json, BridgeBean::class.java)
            currentBridge = bridgeBean
            if ("playMusic" == bridgeBean.action) {
                BMApplication.instance().setMusicOn(true)
                // A loop value of -1 repeats the sample until it is stopped, and the music flag is
                // kept in the application object.
                musicStreamId = mSoundPool.play(soundIds.get(0), 1F, 1F, 1, -1, 1F)
            } else if ("stopMusic" == bridgeBean.action) {
                BMApplication.instance().setMusicOn(false)
                mSoundPool.stop(musicStreamId)
            } else if ("active" == bridgeBean.action) {
                if (BMApplication.instance().isMusicOn()) {
                    // A loop value of 0 plays the effect once, and only while the music flag is
                    // on.
                    mSoundPool.play(soundIds.get(1), 1F, 1F, 1, 0, 1F)
                }
            } else if ("isopen" == bridgeBean.action) {
                var isOpen: String
                val ble = BleManager.getInstance()
                if (ble.isBlueEnable()) {
                    isOpen = "1"
                } else {
                    isOpen = "0"
                    showToast("请开启蓝牙")
                }
                // The callback receives the literal 1 or 0, unquoted, as its argument.
                val isOpenJs = "javascript:${bridgeBean.callback}($isOpen)"
                postScript(isOpenJs)
            } else if ("bluetooth" == bridgeBean.action) {
                scanDevices(bridgeBean)
            } else if ("link" == bridgeBean.action) {
                val jsDeviceBean = Gson().fromJson(bridgeBean.params, JsDeviceBean::class.java)
                if (jsDeviceBean == null) {
                    showToast("解析出错")
                    return
                }

                // When the requested MAC is already connected, the page is told status 1 right
                // away and no new connection is made.
                if (connectedDevice != null && connectedDevice!!.getMac() == jsDeviceBean.peripheralID) { // 已经连接上
                    val linkSuccessJs = "javascript:${currentBridge!!.callback}(status = 1)"
                    postScript(linkSuccessJs)
                    return
                } else {
                    // Scanning is stopped before connecting, and the device is then looked up by
                    // MAC in the list built during the last scan.
                    BleManager.getInstance().cancelScan()
                    val devList = arrayListOf<JsDeviceBean>()
                    for (device: BleDevice in scannedDevices.orEmpty()) {
                        val each = JsDeviceBean(device.getName(), device.getMac(), "0")
                        devList.add(each)
                    }
                    for (each in devList) {
                        if (each.peripheralID == jsDeviceBean.peripheralID) {
                            for (dev in scannedDevices!!) {
                                if (dev.getMac() == jsDeviceBean.peripheralID) {
                                    connectDevice(dev)
                                    break
                                }
                            }
                        }
                    }
                }
            } else if ("unlink" == bridgeBean.action) {
                // Without a connected device there is nothing to release, so the request is
                // ignored.
                if (connectedDevice == null) {
                    return
                }
                BleManager.getInstance().cancelScan()
                BleManager.getInstance().disconnect(connectedDevice)
                // Cleared here at once, without waiting for onDisConnected, so "send" treats the
                // device as gone straight away.
                connectedDevice = null
            } else if ("send" == bridgeBean.action) {
                val commandBean = Gson().fromJson(bridgeBean.params, CommandBean::class.java)
                if (commandBean == null) {
                    showToast("无效指令")
                    return
                }
                // A request equal to CmdStop is written without the Bluetooth and connection
                // checks below.
                if (CmdStop == commandBean.code) {
                    sendBleCommand(commandBean.code!!)
                    return
                }
                // Checks run in order: Bluetooth off makes the page run stopAction and asks to
                // enable it, no device makes it run openBlue, and an empty code only shows a
                // toast.
                if (!BleManager.getInstance().isBlueEnable()) {
                    postScript("javascript:stopAction()") // 蓝牙未打开
                    BleManager.getInstance().enableBluetooth()
                } else if (connectedDevice == null) {
                    postScript("javascript:openBlue()") // 未连接
                } else if (!TextUtils.isEmpty(commandBean.code)) { // 指令不为空
                    sendBleCommand(commandBean.code!!)
                } else {
                    showToast("指令解析出错")
                }
            }
        }
    }

    // Always returns true, so every navigation goes through this client instead of the default
    // handling.
    inner class BlocklyUrlClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // A URL containing the blockly path opens CreationActivity with request code 22 and
            // passes connectedDevice along; any other URL loads in the same view.
            if (url != null && url.contains("blockly/index.html")) {
                val i = Intent()
                i.putExtra(EXTRA_DEVICE, connectedDevice)
                i.setClass(this@HomeActivity, CreationActivity::class.java)
                this@HomeActivity.startActivityForResult(i, 22)
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            } else {
                webView?.loadUrl(url)
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            setBuiltInZoomControls(true)
        }
        webSettings.apply {
            setGeolocationEnabled(true)
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            setAppCacheEnabled(true)
            setDisplayZoomControls(false)
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = -1
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.webViewClient = BlocklyUrlClient()
        webView.setOnLongClickListener { true }
        // Page scripts reach JsBridge.request through the name nativeBridge.
        webView.addJavascriptInterface(JsBridge(), "nativeBridge")
        // Masking screenLayout keeps only the size class, so both large and xlarge screens load
        // the #/home route and smaller ones load #/homem.
        val screenSize: Int = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) { // 大屏设备
            webView.loadUrl("file:///android_asset/index.html#/home")
        } else { // 小屏设备
            webView.loadUrl("file:///android_asset/index.html#/homem")
        }
        // BleManager needs the application context before any scan, connect or write made from the
        // bridge.
        BleManager.getInstance().init(application)
        // mSoundPool is lateinit, so initSounds has to run before the page can send "playMusic" or
        // "active".
        initSounds()
        mAudioManager = getApplicationContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Uses the builder with media attributes on API 21 and later, and the older constructor below
    // that; both allow up to 10 streams at once.
    private fun initSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(
                    AudioAttributes.USAGE_MEDIA).build()
            mSoundPool = SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attributes).build()
        } else {
            @Suppress("DEPRECATION")
            mSoundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 8)
        }
        soundIds.put(0, mSoundPool.load(this, R.raw.bgm, 1))
        soundIds.put(1, mSoundPool.load(this, R.raw.active, 1))
    }

    // autoPause in onPause and autoResume here pause and restart the pool's active streams
    // together with the activity.
    override fun onResume() {
        super.onResume()
        mSoundPool.autoResume()
    }

    override fun onPause() {
        super.onPause()
        mSoundPool.autoPause()
    }

    // Volume keys are always consumed: they change the music stream, show the overlay and, if a
    // device is connected, send it the new level.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val notVolumeKey = keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP
        if (notVolumeKey) {
            return super.onKeyDown(keyCode, event)
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_PLAY_SOUND)
        } else {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_PLAY_SOUND)
        }
        var maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Falls back to 15 when the reported maximum is not positive, which keeps the division
        // below from dividing by zero.
        if (maxVol <= 0) {
            maxVol = 15
        }
        val curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Scales the volume to 0–30 and writes it as two hex digits; for example curVol 7 of 15
        // gives 210 / 15 = 14, so "0e".
        val value = String.format("%02x", 30 * curVol / maxVol)
        mVolLayout.visibility = View.VISIBLE
        // Dropping the pending hide message before posting a new one means each key press keeps
        // the overlay up for a fresh 2000 ms.
        volumeHideHandler.removeCallbacksAndMessages(null)
        volumeHideHandler.sendEmptyMessageDelayed(0, 2000)
        mVolProgressBar.progress = 30 * curVol / maxVol
        if (connectedDevice != null) {
            // The two hex digits are spliced into the command, so "0e" gives "ZB120eFFFW".
            sendBleCommand("ZB12${value}FFFW")
        }
        return true
    }

    override fun onBackPressed() {
        // Web history is walked back first; exit is considered only when the page cannot go back
        // any further.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // Exit needs two presses within 2000 ms: a press at 0 ms shows the toast, one at 1500
            // ms exits, and one at 2500 ms shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次，退出程序", Toast.LENGTH_SHORT).show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                // Teardown order: the web views, then the BLE link and manager, then the sounds
                // and any pending overlay message, before the activity finishes.
                mContainer.removeAllViews()
                webView.removeAllViews()
                webView.destroy()
                if (connectedDevice != null) {
                    BleManager.getInstance().disconnect(connectedDevice)
                }
                BleManager.getInstance().destroy()
                mSoundPool.release()
                volumeHideHandler.removeCallbacksAndMessages(null)
                super.onBackPressed()
            }
        }
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // The request code is not checked; the returned device is used only when none is connected, so
    // a live connection is never replaced.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (connectedDevice == null) {
                connectedDevice = data.getParcelableExtra<BleDevice?>(EXTRA_DEVICE)
            }
        }
    }

    private fun scanDevices(bridgeBean: BridgeBean) {
        BleManager.getInstance().scan(object : BleScanCallback() {

            // Devices with no name are skipped; each device whose name starts with BM is stored
            // and sent to the page on its own as a one-element array with status "0".
            override fun onScanning(bleDevice: BleDevice) {
                val devName = bleDevice.getName()
                if (devName == null || devName.isEmpty()) {
                    return
                }
                if (devName.startsWith("BM")) { // 过滤名称为BM开头的设备
                    scannedDevices!!.add(bleDevice)
                    val deviceList = Gson().toJson(arrayListOf(JsDeviceBean(bleDevice.getName(), bleDevice.getMac(), "0")))
                    val bluetoothJs = "javascript:${bridgeBean.callback}($deviceList)"
                    postScript(bluetoothJs)
                }
            }

            // Resets the stored list at the start of each scan, then reports a device that is
            // still connected as status "1" before any scan results.
            override fun onScanStarted(success: Boolean) {
                if (scannedDevices == null) {
                    scannedDevices = arrayListOf()
                } else {
                    scannedDevices!!.clear()
                }

                if (connectedDevice == null || !isDeviceConnected(connectedDevice!!)) {
                    return
                }
                val deviceList = Gson().toJson(arrayListOf(JsDeviceBean(connectedDevice!!.getName(), connectedDevice!!.getMac(), "1")))
                val bluetoothJs = "javascript:${bridgeBean.callback}($deviceList)"
                postScript(bluetoothJs)
            }

            // The page gets an empty array only when no BM device was found; otherwise every match
            // was already sent from onScanning.
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (scannedDevices!!.isEmpty()) {
                    val bluetoothJs = "javascript:${bridgeBean.callback}([])"
                    postScript(bluetoothJs)
                }
            }
        })
    }

    // Connecting to another MAC first disconnects the current device and waits 1000 ms; connecting
    // to the same MAC or with nothing connected starts at once.
    private fun connectDevice(device: BleDevice) {
        var delay: Long = 0
        if (isDeviceConnected(connectedDevice) && connectedDevice!!.getMac() != device.getMac()) {
            BleManager.getInstance().disconnect(connectedDevice)
            delay = 1_000
        }
        // The bridge is captured now, so the GATT callbacks answer the "link" request that started
        // them even if currentBridge changes later.
        val linkBridge = currentBridge!!

        webView.postDelayed({
            val ble = BleManager.getInstance()
            ble.connect(device, object : BleGattCallback() {
                override fun onStartConnect() {
                    showToast("正在连接...")
                }

                override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                    // CmdStop is written right after the link is made, and only then is the page
                    // sent status 1.
                    connectedDevice = bleDevice
                    sendBleCommand(CmdStop)
                    val linkSuccessJs = "javascript:${linkBridge.callback}(status = 1)"
                    postScript(linkSuccessJs)
                }

                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    val linkFaliedJs = "javascript:${linkBridge.callback}(status = 0)"
                    postScript(linkFaliedJs)
                }

                override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                    // Clearing this makes later "send" requests run openBlue and stops volume keys
                    // from writing commands.
                    connectedDevice = null
                    showToast("连接已断开")
                }
            })
        }, delay)
    }

    private fun isDeviceConnected(device: BleDevice?): Boolean {
        return device != null && BleManager.getInstance().isConnected(device)
    }

    // Writes the command's bytes to the given service and characteristic UUIDs on connectedDevice,
    // with HomeDataListener as the callback.
    private fun sendBleCommand(command: String) {
        BleManager.getInstance().write(connectedDevice, "0000fee0-0000-1000-8000-00805f9b34fb", "0000fee2-0000-1000-8000-00805f9b34fb",
                command.toByteArray(), HomeDataListener())
    }

    // Posting to the view's queue runs the script on the UI thread; evaluateJavascript is used
    // from API 19 and loadUrl of the javascript: URL below that.
    private fun postScript(script: String?) {
        webView.post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script) {}
            } else
                webView.loadUrl(script)
        }
    }
}
