/*
 * Hosts a Blockly page in a WebView and links it to a Bluetooth LE device. The page calls
 * JsBridge.request with a JSON BridgeBean, and its action decides what happens: play a sound,
 * report Bluetooth state, scan, connect, disconnect, send a command or close. Answers go back as
 * "javascript:callback(...)" strings that evaluateJs posts onto the WebView. The fields
 * bridgeBean, devices and connectedDevice are shared by the bridge, the scan callbacks and the
 * connect callbacks. Volume keys change the music stream and also send the scaled level to the
 * connected device, and the device is handed back as the result when the screen closes.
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
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.ixnevik.rainbow.bean.BridgeBean
import com.ixnevik.rainbow.bean.CommandBean
import com.ixnevik.rainbow.bean.JsDeviceBean
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.gson.Gson
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.ArrayList

/**
 * 利用webView实现js和java的交互，实现blockly的自定义功能
 */
class CreationActivity : AppCompatActivity() {

    /**
     * Devices named with the "BM" prefix found by the latest scan. It stays null until the first
     * scan starts and is cleared when each new scan starts, so "link" can only reach a MAC seen in
     * the current scan.
     */
    private var devices : ArrayList<BleDevice>? = null
    /**
     * Holds the last request from the page and is overwritten on every call to request. Code that
     * runs later reads whichever request came last, which is why connect copies it.
     */
    private var bridgeBean : BridgeBean? = null

    /**
     * Target of every writeData call. It is set from the starting intent or on connect success,
     * and cleared by "unlink" or by a disconnect callback.
     */
    private var connectedDevice : BleDevice? = null

    /**
     * Created in initSounds during onCreate and released in onDestroy.
     */
    private lateinit var soundPool : SoundPool
    //key:active、click、delete、disconnect value:声音池对应的id
    private val soundIds : SparseIntArray = SparseIntArray()

    /**
     * Set in onCreate; onKeyDown uses it without a check.
     */
    private lateinit var audioManager : AudioManager

    /**
     * Registered as "nativeBridge" in onCreate, so page script calls nativeBridge.request(json).
     */
    inner class JsBridge{

        /**
         * Only methods carrying this annotation can be called from page script. Any UI reply goes
         * through evaluateJs, which posts to the WebView.
         */
        @JavascriptInterface   //必须设置
        fun request(json : String){

            //与js的约定，所有的方法调用都传递类型为BridgeBean的json数据，这里再次进行解析
            bridgeBean = Gson().fromJson(json, BridgeBean::class.java)

            //通知java层对入参进行相关处理，如果需要回调js的方法，则执行BridgeBean.callback()
            if("active" == bridgeBean!!.action){
                //发出声音
                if(BMApplication.getInstance().isAllowSound())
                    // SparseIntArray keys 0 to 3 follow the load order in initSounds. Each sound
                    // plays at full left and right volume, once, at normal rate.
                    soundPool.play(soundIds.get(0),1f,1f,1,0,1f)
            }else if("click" == bridgeBean!!.action){
                //发出声音
                if(BMApplication.getInstance().isAllowSound())
                    soundPool.play(soundIds.get(1),1f,1f,1,0,1f)
            }else if("delete" == bridgeBean!!.action){
                //发出声音
                if(BMApplication.getInstance().isAllowSound())
                    soundPool.play(soundIds.get(2),1f,1f,1,0,1f)
            }else if("disconnect" == bridgeBean!!.action){
                //发出声音
                if(BMApplication.getInstance().isAllowSound())
                    soundPool.play(soundIds.get(3),1f,1f,1,0,1f)
            }else if("isopen" == bridgeBean!!.action){
                //检查蓝牙是否开启
                val manager = BleManager.getInstance()
                // The callback gets 1 or 0 as its only argument. For example, a callback named cb
                // with Bluetooth off produces "javascript:cb(0)".
                val result = if (manager.isBlueEnable())
                    1
                else {
                    showToast("请开启蓝牙")
                    0
                }
                //执行回调
                val josn = "javascript:${bridgeBean!!.callback}($result)"
                evaluateJs(josn)
            }else if("bluetooth" == bridgeBean!!.action){
                // Results arrive later through the scan callbacks, one device per call.
                scanDevices(bridgeBean!!)
            }else if("link" == bridgeBean!!.action){
                //解析入参
                val bean = Gson().fromJson(bridgeBean!!.params, JsDeviceBean::class.java)
                // Gson gives null for null or empty params, so a link request without params only
                // shows a toast.
                if(bean == null){
                    showToast("解析出错")
                    return
                }
                // A request for the device already held gets success at once, with no reconnect.
                // The argument "status = 1" is a JavaScript assignment, so the callback receives
                // 1.
                if(connectedDevice != null && connectedDevice!!.mac == bean.peripheralID){
                    evaluateJs("javascript:${bridgeBean!!.callback}(status = 1)")
                    return
                }

                // Scanning is stopped before any connect attempt.
                BleManager.getInstance().cancelScan()

                // A connect happens only if the requested ID matches a MAC from the current scan.
                // If it is not found, nothing is connected and no callback is sent.
                val list = ArrayList<JsDeviceBean>()
                for(device in devices.orEmpty()){
                    list.add(JsDeviceBean(device.name, device.mac, "0"))
                }
                for(item in list){
                    if(item.peripheralID == bean.peripheralID){
                        for(dev in devices!!){
                            if(dev.mac == bean.peripheralID){
                                connect(dev)
                                break
                            }
                        }
                    }
                }

            }else if("unlink" == bridgeBean!!.action){
                // With no device held, the request is dropped silently and no callback is sent.
                if(connectedDevice == null)
                    return
                BleManager.getInstance().cancelScan()
                BleManager.getInstance().disconnect(connectedDevice)
                // The field is cleared at once instead of waiting for onDisConnected.
                connectedDevice = null

            }else if("send" == bridgeBean!!.action){

                val bean = Gson().fromJson(bridgeBean!!.params, CommandBean::class.java)
                if(bean == null){
                    showToast("无效指令")
                    return
                }
                // The stop code is written before any Bluetooth or connection check, so it is
                // always attempted.
                if(HomeActivity.CmdStop == bean.code){  //停止指令无论何种情况都要写入
                    writeData(bean.code)
                    return
                }

                val manager = BleManager.getInstance()
                // If Bluetooth is off, the page is told to stop running blocks, and then
                // disableBluetooth is called.
                if(!manager.isBlueEnable()){
                    //蓝牙未开启，通知前端停止执行
                    evaluateJs("javascript:stopAction()")
                    BleManager.getInstance().disableBluetooth()
                    return
                }
                // With no device held, the page runs its openBlue function and the command is
                // dropped.
                if(connectedDevice == null){
                    evaluateJs("javascript:openBlue()")
                    return
                }
                // An empty code only shows a toast. Any other code is written as UTF-8 bytes.
                if(TextUtils.isEmpty(bean.code))
                    showToast("指令解析出错")
                else writeData(bean.code)

            }else if("back" == bridgeBean!!.action){
                //直接关闭webView所在的Activity
                findViewById<WebView>(R.id.webView).post{
                    // Inside post, this runs on the WebView's thread after the current request
                    // returns. It destroys the view and removes it from its container.
                    findViewById<WebView>(R.id.webView).removeAllViews()
                    findViewById<WebView>(R.id.webView).destroy()
                    findViewById<ConstraintLayout>(R.id.mContainer).removeView(findViewById<WebView>(R.id.webView))
                }

                // Returns the device to the caller so the link carries over. With no device, the
                // result is left unset.
                if(connectedDevice != null){
                    val intent = Intent()
                    intent.putExtra(HomeActivity.EXTRA_DEVICE, connectedDevice)
                    setResult(Activity.RESULT_OK, intent)
                }
                // Drops any pending hide message so the handler does not touch views after finish.
                volumeHideHandler.removeCallbacksAndMessages(null)

                finish()
            }
        }
    }

    /**
     * Uses the builder on API 21 and up and the older constructor below that. Both allow ten
     * streams at once on the music stream.
     */
    private fun initSounds(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            soundPool = SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA).build()).build()
        } else {
            soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 8)
        }

        // Keys 0 to 3 must stay in the order request expects: active, click, delete, disconnect.
        soundIds.put(0,soundPool.load(this, R.raw.active, 1))
        soundIds.put(1,soundPool.load(this, R.raw.click, 1))
        soundIds.put(2,soundPool.load(this, R.raw.delete,1))
        soundIds.put(3,soundPool.load(this, R.raw.disconnect, 1))
    }

    //延时隐藏音量条
    private val volumeHideHandler : Handler = object : Handler(Looper.getMainLooper()){
        // Any message hides the volume bar. onKeyDown sends message 0 delayed by 2000 ms.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            findViewById<FrameLayout>(R.id.mVolLayout).visibility = View.INVISIBLE
        }
    }

    /**
     * Volume keys return true so they are consumed here. Other keys fall through to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //实现调节音量的方法
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_PLAY_SOUND)
            else
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_PLAY_SOUND)

            var maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            // A reported maximum of 0 falls back to 15, which keeps the division below from
            // dividing by zero.
            maxVolume = if(maxVolume > 0) maxVolume else 15

            //手机音量与自制读数不同步，这里*30
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*30/maxVolume

            // The level is scaled to 0–30 and written as hex. For example, level 7 of max 15 gives
            // 7*30/15 = 14, which is "e" and becomes "0e"; level 15 of 15 gives 30, which is "1e".
            var hex : String = volume.toString(16)
            if(hex.isEmpty())
                hex+="00"
            else if(hex.length == 1)
                // Pads single hex digits to two characters so the command always has the same
                // length.
                hex = "0"+hex

            findViewById<FrameLayout>(R.id.mVolLayout).visibility = View.VISIBLE
            volumeHideHandler.removeCallbacksAndMessages(null)
            // Each key press restarts the 2-second hide timer, so the bar stays up while the keys
            // are pressed.
            volumeHideHandler.sendEmptyMessageDelayed(0,2000)

            // The bar shows the same scaled value that is sent to the device.
            findViewById<ProgressBar>(R.id.mVolProgressBar).progress = volume
            if(connectedDevice != null)
                // Sent only when a device is held. For example, the scaled value 14 gives
                // "ZB120eFFFW".
                writeData("ZB12${hex}FFFW")

            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The settings, bridge registration, page load, sound setup, audio manager and intent
        // device are all set up inside this block.
        with(findViewById<WebView>(R.id.webView).settings){
            //设置与Js交互的方式
            javaScriptEnabled = true

            //设置是否允许JavaScript打开新窗口
            javaScriptCanOpenWindowsAutomatically = true

            //缩放至屏幕大小
            useWideViewPort = true

            //本地资源开启默认比例为屏幕大小
            loadWithOverviewMode = true

            //设置是否支持缩放
            setBuiltInZoomControls(true)

            //设置是否使用地理定位
            setGeolocationEnabled(true)

            //设置是否开启DomStorage缓存
            setDomStorageEnabled(true)

            //设置是否开启数据库缓存
            databaseEnabled = true

            //设置默认的缓存模式
            setCacheMode(WebSettings.LOAD_DEFAULT)

            //设置是否允许访问文件
            setAllowFileAccess(true)

            //设置是否开启应用程序缓存机制
            setAppCacheEnabled(true)

            //不显示webview缩放按钮
            displayZoomControls = false

            //支持多窗口
            setSupportMultipleWindows(true)

            javaScriptCanOpenWindowsAutomatically = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setMixedContentMode(-1)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                @Suppress("DEPRECATION")
                WebView.setWebContentsDebuggingEnabled(true)
            }

            // Routes link clicks through CustomWebViewClient so they open in this view.
            findViewById<WebView>(R.id.webView).webViewClient = CustomWebViewClient()

            //屏蔽长按事件
            findViewById<WebView>(R.id.webView).setOnLongClickListener { true }

            //添加与js交互接口
            findViewById<WebView>(R.id.webView).addJavascriptInterface(JsBridge(),"nativeBridge")

            //检测平板，当为平板时使用平板ui
            if(resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                // Screens of size class LARGE or above load the page with type=pad; all others
                // load it with type=mobile.
                findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/blockly/index.html?type=pad")
            else findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/blockly/index.html?type=mobile")

            initSounds()

            audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Reuses a device handed over by HomeActivity. This may be null.
            connectedDevice = intent.getParcelableExtra(HomeActivity.EXTRA_DEVICE)

            val manager = BleManager.getInstance()

            //检查蓝牙是否开启
            if (!manager.isBlueEnable())
                showToast("请开启蓝牙")
        }
    }

    /**
     * Shows a short toast. It is used by the bridge, the BLE callbacks and onCreate.
     */
    fun showToast(msg : String){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends each device found to the given callback as a one-element array. A device already held
     * is sent first, marked "1", and found devices are marked "0". If the scan finishes with
     * nothing found, the callback gets an empty array.
     */
    private fun scanDevices(bean: BridgeBean){
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if(devices!!.isEmpty())
                    evaluateJs("javascript:${bean.callback}([])")
            }

            override fun onScanning(bleDevice: BleDevice) {
                // Skips devices with no name or a name not starting with "BM".
                if(bleDevice.name.isNullOrEmpty() || !bleDevice.name.startsWith("BM"))
                    return

                devices!!.add(bleDevice)

                val list = ArrayList<JsDeviceBean>()
                list.add(JsDeviceBean(bleDevice.name,bleDevice.mac,"0"))
                val json = "javascript:${bean.callback}(${Gson().toJson(list)})"
                evaluateJs(json)
            }

            override fun onScanStarted(success: Boolean) {
                // Resets the list at the start of each scan, so earlier results do not count for
                // "link".
                if(devices == null)
                    devices = ArrayList()
                else devices!!.clear()

                //如果有设备连接时，直接将连接的设备返回
                if(isDeviceConnected(connectedDevice)){
                    // The held device is reported only if BleManager still shows it as connected.
                    val list = ArrayList<JsDeviceBean>()

                    list.add(JsDeviceBean(connectedDevice!!.name,connectedDevice!!.mac,"1"))
                    val json = "javascript:${bean.callback}(${Gson().toJson(list)})"
                    evaluateJs(json)
                }

            }
        })

    }

    /**
     * If a different device is connected, it is disconnected first and the connect waits 1000 ms;
     * otherwise the delay is 0. For example, holding device A and linking B means disconnect A,
     * then connect B after one second.
     */
    private fun connect(device: BleDevice){
        var delay : Long = 0
        //已连接其他设备时先断开，延时后再连接
        if(isDeviceConnected(connectedDevice)){
            if(connectedDevice!!.mac != device.mac) {
                BleManager.getInstance().disconnect(connectedDevice)
                delay = 1000
            }
        }
        // Copied now so the callbacks below answer this link request, even if the page sends other
        // requests during the delay.
        val linkBean = bridgeBean!!

        findViewById<WebView>(R.id.webView).postDelayed(object : Runnable{
            override fun run() {
                //执行连接
                BleManager.getInstance().connect(device, object : BleGattCallback() {
                    override fun onStartConnect() {
                        //执行进度的相关提示
                        showToast("正在连接...")
                    }

                    override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                        connectedDevice = bleDevice   //连接成功写入设备
                        // Sends the stop code as soon as the link is made.
                        writeData(HomeActivity.CmdStop)    //暂停

                        //这里js侧期望收到结果表明当前应用可以作为已连接状态，无需传递device参数
                        evaluateJs("javascript:${linkBean.callback}(status = 1)")
                    }

                    // The callback receives 0 when the connect fails.
                    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                        //这里js侧期望收到结果表明当前应用可以作为已失败状态
                        evaluateJs("javascript:${linkBean.callback}(status = 0)")
                    }

                    // Runs on any disconnect, including one the app started, and clears the
                    // device.
                    override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                        connectedDevice = null
                        showToast("连接已断开")
                    }

                })
            }
        },delay)
    }

    /**
     * A null device counts as not connected; otherwise BleManager decides.
     */
    private fun isDeviceConnected(device : BleDevice?) : Boolean {
        if(device == null)
            return false
        return BleManager.getInstance().isConnected(device)
    }

    /**
     * Writes the code as UTF-8 bytes to characteristic fee2 of service fee0. Both UUIDs are 16-bit
     * IDs in the standard Bluetooth base UUID form.
     */
    private fun writeData(code : String){
        BleManager.getInstance().write(connectedDevice,
            "0000fee0-0000-1000-8000-00805f9b34fb",
            "0000fee2-0000-1000-8000-00805f9b34fb",
            code.toByteArray(charset = Charsets.UTF_8),
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                }

                override fun onWriteFailure(exception: BleException?) {
                }
            })
    }

    /**
     * Posts to the WebView's thread. On API 19 and up it uses evaluateJavascript and ignores the
     * result; below that it loads the "javascript:" URL, which is why every caller adds that
     * prefix.
     */
    private fun evaluateJs(script : String){
        findViewById<WebView>(R.id.webView).post(object : Runnable{
            override fun run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    findViewById<WebView>(R.id.webView).evaluateJavascript(script) { }
                else findViewById<WebView>(R.id.webView).loadUrl(script)
            }
        })
    }

    inner class CustomWebViewClient : WebViewClient(){ //打开新页面时仍使用当前WebView加载

        /**
         * Loading the URL in the same view and returning true keeps all navigation inside this
         * WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }
    }


    /**
     * Goes back in page history if there is any. Otherwise it does the same teardown as the "back"
     * action, then closes.
     */
    override fun onBackPressed() {
        if(findViewById<WebView>(R.id.webView).canGoBack())
            findViewById<WebView>(R.id.webView).goBack()
        else {
            findViewById<WebView>(R.id.webView).removeAllViews()
            findViewById<WebView>(R.id.webView).destroy()
            findViewById<ConstraintLayout>(R.id.mContainer).removeView(findViewById<WebView>(R.id.webView))

            if(connectedDevice != null){
                val intent = Intent()
                intent.putExtra(HomeActivity.EXTRA_DEVICE, connectedDevice)
                setResult(Activity.RESULT_OK, intent)
            }
            volumeHideHandler.removeCallbacksAndMessages(null)

            super.onBackPressed()
        }
    }

    /**
     * Frees the loaded sounds; no more sounds can play after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

}
