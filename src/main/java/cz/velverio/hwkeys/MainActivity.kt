/*
 * Hosts a log fragment and turns three sources of SOS broadcasts into hold-to-alarm events. Each
 * source is an Observable that registers a BroadcastReceiver on subscribe, logs every raw
 * broadcast and emits it, and unregisters on dispose. switchMapMaybe turns a down action into a
 * DURATION timer that any later emission cancels. Surviving ticks are logged as alarms on the main
 * thread. onCreate fills one CompositeDisposable and onDestroy clears it. Key events are also
 * logged while a checkbox is ticked.
 */
package cz.velverio.hwkeys

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import cz.velverio.hwkeys.ui.main.MainFragment
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    companion object {
        val TAG = MainActivity::class.java.simpleName

        const val KODIAK_KEYCODE_SOS = "com.kodiak.intent.action.KEYCODE_SOS"

        const val ANDROID_SOS_BUTTON_DOWN = "android.intent.action.sos.down"
        const val ANDROID_SOS_BUTTON_UP = "android.intent.action.sos.up"

        const val ECOM_SOS_BUTTON_DOWN = "com.ecom.intent.action.SOS_BUTTON_DOWN"
        const val ECOM_SOS_BUTTON_UP = "com.ecom.intent.action.SOS_BUTTON_UP"

        /**
         * Hold time in milliseconds that a down action must last, with no later action from the
         * same source, before an alarm is logged.
         */
        const val DURATION = 2000L
    }

    /**
     * After recreation onCreate replaces this with the attached fragment; the receivers read the
     * field on each broadcast, so they log to whichever fragment it holds at that moment.
     */
    var fragment = MainFragment.newInstance()
    val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // and the instance from the field initializer would stay detached.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.container) as MainFragment
        }

        // android
        val androidSosButtonObservable = Observable.create<String> { emitter ->
            val filter = IntentFilter()

            // Registered without a handler, so onReceive runs on the main thread and emits there;
            // a null action is logged but not emitted.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    val action = intent?.action
                    fragment.addLog("${sdf.format(Date())}: Android SOS: $action")
                    action?.let { emitter.onNext(it) }
                }
            }

            filter.addAction(ANDROID_SOS_BUTTON_DOWN)
            filter.addAction(ANDROID_SOS_BUTTON_UP)
            registerReceiver(receiver, filter)
            // deregister receiver on dispose
            emitter.setCancellable { unregisterReceiver(receiver) }
        }

        // Worked case: a down at 0 ms starts a 2000 ms timer; an up at 1500 ms switches to
        // Maybe.never, dropping the timer, so no alarm. A down with no up logs an alarm at 2000
        // ms, and a second down restarts the count.
        val d1 = androidSosButtonObservable
            .switchMapMaybe { action ->
                when (action) {
                    ANDROID_SOS_BUTTON_DOWN -> {
                        Observable.timer(DURATION, TimeUnit.MILLISECONDS).firstElement()
                    }
                    else -> Maybe.never<Long>()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The timer emits off the main thread, hence the observeOn before this log; an
                // error is only logged and ends that source's stream.
                Log.d(TAG, "[android] sos button event")
                // report alarm
                fragment.addLog("${sdf.format(Date())}: Android SOS: alarm!")
            }, { err ->
                Log.e(TAG, "[android] $err")
            })

        // Subscribing has already registered the receiver; keeping the Disposable lets onDestroy
        // unregister it.
        disposables.add(d1)

        // ecom
        val ecomSosButtonObservable = Observable.create<String> { emitter ->
            val filter = IntentFilter()

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    val action = intent?.action
                    fragment.addLog("${sdf.format(Date())}: ECOM SOS: $action")
                    action?.let { emitter.onNext(it) }
                }
            }

            filter.addAction(ECOM_SOS_BUTTON_DOWN)
            filter.addAction(ECOM_SOS_BUTTON_UP)
            registerReceiver(receiver, filter)
            // deregister receiver on dispose
            emitter.setCancellable { unregisterReceiver(receiver) }
        }

        // Same hold-to-alarm logic as the first source, applied to the second action pair.
        val d2 = ecomSosButtonObservable
            .switchMapMaybe { action ->
                when (action) {
                    ECOM_SOS_BUTTON_DOWN -> {
                        Observable.timer(DURATION, TimeUnit.MILLISECONDS).firstElement()
                    }
                    else -> Maybe.never<Long>()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d(TAG, "[ecom] sos button event")
                // report alarm
                fragment.addLog("${sdf.format(Date())}: ECOM SOS: alarm!")
            }, { err ->
                Log.e(TAG, "[ecom] $err")
            })

        disposables.add(d2)

        // rg725
        val sosButtonObservable = Observable.create<KeyEvent> { emitter ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    val extras = intent?.extras
                    // The key event comes from the EXTRA_KEY_EVENT extra; a missing intent, extras
                    // or event yields null, which is logged as LONG and never emitted.
                    val keyEvent: KeyEvent? = if (intent != null && extras != null)
                        extras.getParcelable(Intent.EXTRA_KEY_EVENT)
                    else
                        null
                    fragment.addLog("${sdf.format(Date())}: RG725 SOS: ${keyEvent?.action ?: "LONG" }")
                    keyEvent?.let { emitter.onNext(it) }
                }
            }

            registerReceiver(receiver, IntentFilter(KODIAK_KEYCODE_SOS))

            // deregister receiver on dispose
            emitter.setCancellable { unregisterReceiver(receiver) }
        }

        val d3 = sosButtonObservable
            .switchMapMaybe { keyEvent ->
                when (keyEvent.action) {
                    // Only ACTION_DOWN starts the timer; ACTION_UP or any other action cancels a
                    // running one.
                    KeyEvent.ACTION_DOWN -> {
                        Observable.timer(DURATION, TimeUnit.MILLISECONDS).firstElement()
                    }
                    else -> Maybe.never<Long>()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d(TAG, "[rg725] sos button event")
                // report alarm
                fragment.addLog("${sdf.format(Date())}: RG725 SOS: alarm!")
            }, { err ->
                Log.e(TAG, "[rg725] $err")
            })

        disposables.add(d3)
    }

    override fun onDestroy() {
        Log.d(TAG, "-- onDestroy() --")
        // Clearing disposes every subscription, which runs each setCancellable and unregisters all
        // three receivers.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The exit item finishes the activity; other items get the default handling.
            R.id.action_exit -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "-- onKeyDown($keyCode, $event) --")

        // The checkbox is looked up on every key event, so ticking it takes effect at once;
        // logging never consumes the event, since super still decides the return value.
        val showOnKeyEvents: CheckBox = findViewById(R.id.showOnKeyEvents)
        if (showOnKeyEvents.isChecked) {
            // show keycode
            fragment.addLog("keyCode down: $keyCode")
            fragment.addLog("keyEvent: $event")
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "-- onKeyUp($keyCode, $event) --")

        val showOnKeyEvents: CheckBox = findViewById(R.id.showOnKeyEvents)
        if (showOnKeyEvents.isChecked) {
            // show keycode
            fragment.addLog("keyCode up: $keyCode")
            fragment.addLog("keyEvent: $event")
        }
        return super.onKeyUp(keyCode, event)
    }
}
