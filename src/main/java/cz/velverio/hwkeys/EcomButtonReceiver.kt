/*
 * Shows the action of each received broadcast in a short toast, then branches on that action for
 * three button-down actions.
 */
package cz.velverio.hwkeys

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class EcomButtonReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Toast.makeText(context, intent?.action, Toast.LENGTH_SHORT).show()

        // Any other action, or a null intent, matches no branch and has no further effect.
        when (intent?.action) {
            "com.ecom.intent.action.SOS_BUTTON_DOWN" -> {
            }
            "com.ecom.intent.action.MULTI_BUTTON_DOWN" -> {
            }
            "com.ecom.intent.action.PTT_BUTTON_DOWN" -> {
            }
        }
    }
}
