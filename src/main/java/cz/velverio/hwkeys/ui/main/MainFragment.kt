/*
 * Keeps log text in a buffer that outlives the view and mirrors it into the R.id.log TextView.
 * onCreate restores the buffer from saved state before onViewCreated copies it into the new view.
 * addLog writes to both, and once onDestroyView drops the view reference, lines go only to the
 * buffer until a view exists again.
 */
package cz.velverio.hwkeys.ui.main

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.velverio.hwkeys.R

/**
 * Shows every line added through addLog, in order, in a scrolling log.
 */
class MainFragment : Fragment(R.layout.main_fragment) {

    companion object {
        fun newInstance() = MainFragment()
    }

    // Kept apart from the view: lines come before the view exists too, and are shown once the
    // view is there. Saved with the state, so a recreated fragment keeps them.
    private val lines = StringBuilder()
    /**
     * Null whenever no view exists, so addLog then touches only the buffer.
     */
    private var log: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString("lines")?.let { lines.append(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("lines", lines.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        log = view.findViewById(R.id.log)
        log?.text = lines.toString()
    }

    override fun onDestroyView() {
        // Dropping the reference keeps addLog from writing into a destroyed view.
        log = null
        super.onDestroyView()
    }

    fun addLog(line: String) {
        lines.append(line).append('\n')
        log?.append("$line\n")
    }
}
