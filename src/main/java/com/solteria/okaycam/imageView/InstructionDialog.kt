/*
 * Builds a plain alert dialog from one string resource. Its OK button has no listener, so tapping
 * it only dismisses the dialog.
 */
package com.solteria.okaycam.imageView

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.solteria.okaycam.R

/**
 * Tells the user how to check the captured images before confirming them.
 */
class InstructionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.preview_instruction)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        // Takes no arguments, so nothing is put in the fragment's arguments bundle.
        fun newInstance() = InstructionDialog()
    }
}
