/*
 * Drives the home screen through Host: the launcher start, page requests through nativeBridge with
 * the callback cb, navigation, keys and virtual time. The tests cover the page chosen by screen
 * size and the sound flag kept in BMApplication. They also cover scanning, linking and sending to
 * the robot, the volume bar and the back-key sequence. Handing the device to the creation screen
 * and back is covered too. Assertions read the page's last evaluated script, the latest toast, the
 * sound pool's record and the robot's last written bytes.
 */
package com.ixnevik.rainbow

import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import com.clj.fastble.data.BleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var host: Host

    /**
     * Builds a Host whose robot has the given name and accepts or refuses connections, keeps it,
     * and returns the launched screen.
     */
    private fun launch(robot: String = "BM-1", acceptsConnection: Boolean = true) =
            Host(robot, acceptsConnection).also { host = it }.launch()

    private fun script() = host.page().lastEvaluatedJavascript

    /** The scripts that the app evaluates in the page while block runs. */
    private fun scripts(block: () -> Unit): List<String> {
        val before = script()
        val seen = mutableListOf<String>()
        // The observer runs after every looper task and at every screen change. It records the
        // current script only when it is not the object present before block and not the one last
        // recorded. So a script that stays in place across many tasks is listed once.
        host.observer = { script()?.let { if (it !== before && seen.lastOrNull() !== it) seen += it } }
        block()
        return seen
    }

    private fun played(raw: Int) = shadowOf(host.sounds()).wasResourcePlayed(raw)

    @After
    fun close() = host.close()

    @Test
    fun startLoadsTheSmallScreenPageAndRegistersTheBridge() {
        assertTrue(launch() is HomeActivity)
        // Default qualifiers are a small screen, which gets the homem route.
        assertEquals("file:///android_asset/index.html#/homem", host.page().lastLoadedUrl)
        assertNotNull(host.page().getJavascriptInterface("nativeBridge"))
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenLoadsThePadPages() {
        // The large qualifier switches both pages to their pad forms.
        launch()
        assertEquals("file:///android_asset/index.html#/home", host.page().lastLoadedUrl)
        host.navigate("file:///android_asset/blockly/index.html")
        assertEquals("file:///android_asset/blockly/index.html?type=pad", host.page().lastLoadedUrl)
    }

    @Test
    fun musicTurnsTheSoundFlagOnAndOff() {
        launch()
        host.call("playMusic")
        assertTrue(played(R.raw.bgm))
        // The flag lives in the application object, so the creation screen reads the same value.
        assertTrue(BMApplication.instance().isMusicOn())
        host.call("stopMusic")
        assertFalse(BMApplication.instance().isMusicOn())
    }

    @Test
    fun activePlaysOnlyWhileTheSoundFlagIsOn() {
        launch()
        host.call("active")
        // The flag starts off, so nothing plays before playMusic.
        assertFalse(played(R.raw.active))
        host.call("playMusic")
        host.call("active")
        assertTrue(played(R.raw.active))
    }

    @Test
    fun isopenAnswersWhetherBluetoothIsOn() {
        launch()
        host.call("isopen")
        assertEquals("javascript:cb(1)", script())
        host.adapter.disable()
        host.call("isopen")
        assertEquals("javascript:cb(0)", script())
        assertEquals("请开启蓝牙", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanAnswersTheRobotAndFirstTheConnectedOne() {
        launch()
        val robot = """[{"name":"BM-1","peripheralID":"00:11:22:33:44:55","status":"%s"}]"""
        // A fresh scan answers the robot exactly once, with status 0.
        assertEquals(listOf("javascript:cb(${robot.format("0")})"), scripts { host.call("bluetooth") })
        host.link()
        // Once linked, the first answer of the next scan already reports the robot with status 1.
        assertEquals("javascript:cb(${robot.format("1")})", scripts { host.call("bluetooth") }.first())
    }

    @Test
    fun scanIgnoresOtherDevicesAndAnswersNoneWhenItEnds() {
        // A device under another name is not reported while the scan runs.
        launch(robot = "XY-1")
        host.call("bluetooth")
        assertNull(script())
        // Ten virtual seconds let the scan end, and its end answers an empty list.
        host.idle(10_000)
        assertEquals("javascript:cb([])", script())
    }

    @Test
    fun linkConnectsAndStopsTheRobot() {
        launch()
        // Without a prior scan the link opens no GATT connection, so robotGatt stays null.
        host.link(scan = false)
        assertNull(host.robotGatt)
        host.link()
        assertEquals("ZA1FFFFFFW", host.written())
        assertEquals("javascript:cb(status = 1)", script())
        assertTrue(shadowOf(host.robotGatt).isConnected)
    }

    @Test
    fun linkAnswersItsOwnCallbackWhenASoundComesBetween() {
        launch()
        // Both requests go in before the looper runs, so the sound request lands between the link
        // and its connection callbacks.
        host.link(idle = false)
        host.request("""{"action":"active"}""", idle = false)
        host.idle()
        assertEquals("javascript:cb(status = 1)", script())
    }

    @Test
    fun linkAnswersFailureAndBadParams() {
        launch(acceptsConnection = false)
        host.link()
        assertEquals("javascript:cb(status = 0)", script())
        // Nothing was written, so written() finds no bytes and returns null.
        assertNull(host.written())
        host.call("link", "")
        assertEquals("解析出错", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlinkDisconnectsTheRobot() {
        launch()
        host.link()
        host.call("unlink")
        assertFalse(shadowOf(host.robotGatt).isConnected)
        // Once disconnected, send asks the page to open Bluetooth.
        host.call("send", "{\"code\":\"ZA2\"}")
        assertEquals("javascript:openBlue()", script())
    }

    @Test
    fun sendWritesTheCodeToTheRobot() {
        launch()
        host.link()
        host.call("send", "{\"code\":\"ZA2FF\"}")
        assertEquals("ZA2FF", host.written())
    }

    @Test
    fun sendWithoutDeviceOrBluetooth() {
        launch()
        // With no device linked this code gets no script at all, while ZA2 below gets openBlue.
        host.call("send", "{\"code\":\"ZA1FFFFFFW\"}")
        assertNull(script())
        host.call("send", "{\"code\":\"ZA2\"}")
        assertEquals("javascript:openBlue()", script())
        host.adapter.disable()
        host.call("send", "{\"code\":\"ZA2\"}")
        assertEquals("javascript:stopAction()", script())
        // The adapter ends up enabled again here, unlike on the creation screen.
        assertTrue(host.adapter.isEnabled)
    }

    @Test
    fun sendRejectsAnEmptyCodeAndMissingParams() {
        launch()
        host.link()
        host.call("send", "{\"code\":\"\"}")
        assertEquals("指令解析出错", ShadowToast.getTextOfLatestToast())
        host.call("send")
        assertEquals("无效指令", ShadowToast.getTextOfLatestToast())
        // Neither rejected request wrote, so the last bytes are still the ones the link wrote.
        assertEquals("ZA1FFFFFFW", host.written())
    }

    @Test
    fun blocklyOpensTheCreationScreenWithTheDevice() {
        launch()
        host.link()
        // A URL outside blockly loads in place on the home screen.
        host.navigate("file:///android_asset/index.html#/other")
        assertEquals("file:///android_asset/index.html#/other", host.page().lastLoadedUrl)
        host.navigate("file:///android_asset/blockly/index.html")
        assertTrue(host.current is CreationActivity)
        // The linked device travels to the creation screen under EXTRA_DEVICE.
        val device = host.current.intent.getParcelableExtra<BleDevice>(HomeActivity.EXTRA_DEVICE)
        assertEquals("00:11:22:33:44:55", device!!.mac)
    }

    @Test
    fun volumeKeysShowTheBarAndTellTheRobot() {
        launch()
        host.link()
        // Host set the music volume to 7 of 15; one press up writes this code and moves the bar to
        // 16.
        host.key(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals("ZB1210FFFW", host.written())
        assertEquals(16, host.current.findViewById<ProgressBar>(R.id.mVolProgressBar).progress)
        val bar = host.current.findViewById<View>(R.id.mVolLayout)
        assertEquals(View.VISIBLE, bar.visibility)
        // Two virtual seconds later the bar is hidden again.
        host.idle(2_000)
        assertEquals(View.INVISIBLE, bar.visibility)
    }

    @Test
    fun backGoesBackThenAsksThenCloses() {
        val home = launch()
        host.link()
        // With history, back only goes back in the page.
        host.page().setCanGoBack(true)
        host.key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, host.page().goBackInvocations)
        host.page().setCanGoBack(false)
        host.key(KeyEvent.KEYCODE_BACK)
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast())
        // After 2.1 virtual seconds the first warning has lapsed, so this press warns again and
        // does not close.
        host.idle(2_100)
        host.key(KeyEvent.KEYCODE_BACK)
        assertFalse(home.isFinishing)
        // Read before closing so the connection can still be checked after the screen is gone.
        val robot = host.robotGatt
        // A second press right after the warning closes the screen and disconnects the robot.
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(home.isFinishing)
        assertFalse(shadowOf(robot).isConnected)
    }

    @Test
    fun theDeviceLinkedOnTheCreationScreenComesBack() {
        launch()
        host.navigate("file:///android_asset/blockly/index.html")
        // The device is linked on the creation screen, and back returns it in the result, so the
        // home screen writes through it.
        host.link()
        host.call("back")
        assertTrue(host.current is HomeActivity)
        host.call("send", "{\"code\":\"ZA2FF\"}")
        assertEquals("ZA2FF", host.written())
    }
}
