package cz.velverio.hwkeys

import android.widget.CheckBox
import cz.velverio.hwkeys.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithFragmentUncheckedBoxAndExitMenu() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
        assertFalse(activity.findViewById<CheckBox>(R.id.showOnKeyEvents).isChecked)
        assertEquals("Exit", shadowOf(activity).optionsMenu.findItem(R.id.action_exit).title)
    }
}
