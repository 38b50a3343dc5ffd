/*
 * Shows the string resource named by helpText and closes the screen when the back image is tapped;
 * HelpSelfieActivity changes only that resource.
 */
package com.solteria.okaycam.help

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solteria.okaycam.R

/**
 * Guidance for the auto document capture, with a back button.
 */
open class HelpActivity : AppCompatActivity() {

    /**
     * onCreate reads this through its getter, so a subclass override is the text shown.
     */
    open val helpText = R.string.help_doc

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<TextView>(R.id.txtHelp).setText(helpText)
        findViewById<View>(R.id.imgBack).setOnClickListener { finish() }
    }
}
