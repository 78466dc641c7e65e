/*
 * Builds a dialog around one text field; sending passes the typed text as fail's data under the
 * category Report, then thanks the user through the host activity, while cancel just closes the
 * dialog.
 */
package com.melnovel.quizzclub

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnovel.quizzclub.logs.fail

/**
 * The user writes what went wrong; sending logs it as a failure, so LogSender delivers it.
 */
class ReportDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext()).apply { setHint(R.string.report_hint) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.report_title)
            .setView(input)
            .setPositiveButton(R.string.report_send) { _, _ ->
                fail("Report", message = "User report", data = input.text.toString())
                (activity as? IReporter)?.toast(getString(R.string.report_thanks))
            }
            .setNegativeButton(R.string.report_cancel, null)
            .create()
    }
}
