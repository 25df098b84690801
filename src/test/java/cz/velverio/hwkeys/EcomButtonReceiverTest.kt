/*
 * Checks under Robolectric that each of the SOS, MULTI and PTT button-down broadcasts reaches a
 * receiver, which shows a short toast whose text is the full action string.
 */
package cz.velverio.hwkeys

import android.content.Intent
import android.os.Looper
import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EcomButtonReceiverTest {

    @Test
    fun eachManifestActionShowsShortToastWithItsName() {
        for (button in listOf("SOS", "MULTI", "PTT")) {
            val action = "com.ecom.intent.action.${button}_BUTTON_DOWN"
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
            // Idling the main looper runs the queued broadcast delivery before the latest toast is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(action, ShadowToast.getTextOfLatestToast())
            assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        }
    }
}
