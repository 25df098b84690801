/*
 * Drives MainActivity under Robolectric by sending broadcasts, key events and menu clicks, then
 * reading the R.id.log TextView. The RxJava computation scheduler is swapped for a TestScheduler,
 * so alarm timers only advance when after() moves virtual time. The swap must happen in start()
 * before the activity is built, and reset() undoes it after each test.
 */
package cz.velverio.hwkeys

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView
import cz.velverio.hwkeys.MainActivity.Companion.ANDROID_SOS_BUTTON_DOWN
import cz.velverio.hwkeys.MainActivity.Companion.ANDROID_SOS_BUTTON_UP
import cz.velverio.hwkeys.MainActivity.Companion.DURATION
import cz.velverio.hwkeys.MainActivity.Companion.ECOM_SOS_BUTTON_DOWN
import cz.velverio.hwkeys.MainActivity.Companion.ECOM_SOS_BUTTON_UP
import cz.velverio.hwkeys.MainActivity.Companion.KODIAK_KEYCODE_SOS
import cz.velverio.hwkeys.ui.main.MainFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val scheduler = TestScheduler()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The alarm timers run on the computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        // setup() runs the activity through create, start and resume, so its receivers are
        // registered and the fragment's log view exists before any test step.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun send(intent: Intent) {
        activity.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun after(ms: Long) {
        // Advancing virtual time fires due timers. Idling afterwards runs any work they post to
        // the main thread before the log is read.
        scheduler.advanceTimeBy(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun log() = activity.findViewById<TextView>(R.id.log).text.toString()

    /**
     * Counts only whole lines such as "12:03:45: ECOM SOS: alarm!" for make "ECOM", so alarms of
     * other makes are not counted.
     */
    private fun alarms(make: String) = log().lines().count { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d: $make SOS: alarm!")) }

    /**
     * Builds a key-event intent with key code 0 and only the given action, for the RG725 receiver.
     */
    private fun key(action: Int) = Intent(KODIAK_KEYCODE_SOS).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, 0))

    @Test
    fun startsWithFragmentUncheckedBoxAndExitMenu() {
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
        assertFalse(activity.findViewById<CheckBox>(R.id.showOnKeyEvents).isChecked)
        assertEquals("Exit", shadowOf(activity).optionsMenu.findItem(R.id.action_exit).title)
    }

    /** Down held for DURATION logs one alarm; down let go at 1500 ms logs none. */
    private fun assertHoldRule(down: String, up: String, make: String) {
        // Letting go after 1500 ms and then waiting 5000 ms more shows that the released press
        // never produces a late alarm.
        send(Intent(down))
        after(1500)
        send(Intent(up))
        after(5000)
        assertEquals(0, alarms(make))
        send(Intent(down))
        after(DURATION)
        assertEquals(1, alarms(make))
        // With (?m), ^ and $ match at every line, so this checks that the up action string was
        // logged on its own time-stamped line for this make.
        assertTrue(Regex("(?m)^\\d\\d:\\d\\d:\\d\\d: $make SOS: $up$").containsMatchIn(log()))
    }

    @Test
    fun androidSosHeldLogsOneAlarm() = assertHoldRule(ANDROID_SOS_BUTTON_DOWN, ANDROID_SOS_BUTTON_UP, "Android")

    @Test
    fun ecomSosHeldLogsOneAlarm() = assertHoldRule(ECOM_SOS_BUTTON_DOWN, "com.ecom.intent.action.SOS_BUTTON_UP", "ECOM")

    @Test
    fun rg725SosLogsKeyActionAndAlarmsWhenHeld() {
        send(key(KeyEvent.ACTION_DOWN))
        after(DURATION)
        // 0 is the value of KeyEvent.ACTION_DOWN, logged as the key action.
        assertTrue(log().contains(": RG725 SOS: 0\n"))
        assertEquals(1, alarms("RG725"))
    }

    @Test
    fun rg725SosWithoutKeyEventOrLetGoLogsNoAlarm() {
        send(Intent(KODIAK_KEYCODE_SOS))
        after(5000)
        send(key(KeyEvent.ACTION_DOWN))
        after(1500)
        send(key(KeyEvent.ACTION_UP))
        after(5000)
        // 1 is the value of KeyEvent.ACTION_UP.
        assertTrue(log().contains(": RG725 SOS: LONG\n") && log().contains(": RG725 SOS: 1\n"))
        assertEquals(0, alarms("RG725"))
    }

    @Test
    fun keyEventsAreLoggedOnlyWhenCheckedAndStillHandled() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        // The box starts unchecked, so key events leave the log empty.
        assertEquals("", log())
        activity.findViewById<CheckBox>(R.id.showOnKeyEvents).isChecked = true
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // 4 is the key code of KEYCODE_BACK.
        assertTrue(log().startsWith("keyCode down: 4\nkeyEvent: KeyEvent { action=ACTION_DOWN"))
        assertTrue(log().contains("\nkeyCode up: 4\nkeyEvent: KeyEvent { action=ACTION_UP"))
        // Back's default handling finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitFinishes() {
        shadowOf(activity).clickMenuItem(R.id.action_exit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyUnregistersAllThreeReceivers() {
        val app = shadowOf(activity.application)
        // Each action belongs to a different receiver. Matches before destroy and none after show
        // that all three were unregistered.
        val intents = listOf(ANDROID_SOS_BUTTON_UP, ECOM_SOS_BUTTON_UP, KODIAK_KEYCODE_SOS).map(::Intent)
        assertTrue(intents.all { app.getReceiversForIntent(it).isNotEmpty() })
        controller.pause().stop().destroy()
        assertTrue(intents.all { app.getReceiversForIntent(it).isEmpty() })
    }

    @Test
    fun logKeepsLinesAcrossRecreation() {
        send(Intent(ANDROID_SOS_BUTTON_UP))
        // The up line is logged before recreation and must survive it through the fragment's saved
        // state.
        controller.recreate()
        // After recreate the controller holds a new activity, and the old reference would point at
        // the destroyed one.
        activity = controller.get()
        send(Intent(ANDROID_SOS_BUTTON_DOWN))
        after(DURATION)
        assertTrue(log().contains(": Android SOS: $ANDROID_SOS_BUTTON_UP\n"))
        assertEquals(1, alarms("Android"))
    }
}
