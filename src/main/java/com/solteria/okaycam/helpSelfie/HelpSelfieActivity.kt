package com.solteria.okaycam.helpSelfie

import com.solteria.okaycam.R
import com.solteria.okaycam.help.HelpActivity

/**
 * Guidance for the auto selfie.
 */
class HelpSelfieActivity : HelpActivity() {
    override val helpText = R.string.help_selfie
}
