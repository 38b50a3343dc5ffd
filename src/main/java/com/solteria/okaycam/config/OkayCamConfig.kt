/*
 * Holds every setting for the camera screen as one parcelable data class, so a whole configuration
 * can travel between Android components in a Bundle or Intent. The companion `init` builds a
 * starting instance from the app's string, color and dimension resources, and the caller needs a
 * Context for it. All constructor properties are `var`, so callers can change the defaults after
 * `init` returns.
 */
package com.solteria.okaycam.config

import android.content.Context
import android.os.Parcelable
import com.solteria.okaycam.R
import com.solteria.okaycam.utils.getCompatColor
import com.solteria.okaycam.utils.getDimension
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes and restores only the primary constructor properties, so each nested config
 * type must itself be Parcelable or otherwise parcelable.
 */
@Parcelize
data class OkayCamConfig(
    var topLabel: OkayCamLabelConfig,
    var bottomLabel: OkayCamLabelConfig,
    var frame: OkayCamFrameConfig,
    var timer: OkayCamTimerConfig,
    var showOverlay: Boolean,
    var captureBtnColor: Int,
    var captureConfig: CaptureConfigPair,
    var confirmBtnConfig: OkayCamBtnConfig,
    var retakeBtnConfig: OkayCamBtnConfig,
    var torchBtnEnabled: Boolean,
    var crop: Boolean,
    var width: Int? ,
    var imageQuality: Float ,
    var fullScreen: Boolean,
    var preview: OkayCamPreviewConfig?,
    var instruction: OkayCamInstruction?,
    var showPreviewInstruction: Boolean?,
    var autoCapture: Boolean?,
    var mode: OkayCamAutoCaptureMode? = OkayCamAutoCaptureMode.FULL,
) : Parcelable {

    /**
     * Declared in the body, so Parcelize does not write it, and the data class equals, hashCode,
     * copy and toString ignore it; it is always ID because it is a val set here.
     */
    internal val idType: IdType = IdType.ID

    companion object {
        /**
         * Lets Java callers write OkayCamConfig.init(context) rather than going through Companion.
         */
        @JvmStatic
        fun init(context: Context): OkayCamConfig {
            val topLabelConfig = OkayCamLabelConfig(
                text = context.getString(R.string.default_top_label),
                color = context.getCompatColor(R.color.colorLabel),
                size = context.getDimension(R.dimen.txt_size_label)
            )

            val bottomLabelConfig = OkayCamLabelConfig(
                text = context.getString(R.string.default_bottom_label),
                color = context.getCompatColor(R.color.colorLabel),
                size = context.getDimension(R.dimen.txt_size_label)
            )

            // Neither the first argument nor content gets a value, so the frame starts with only
            // its color from resources.
            val frameConfig = OkayCamFrameConfig(
                null,
                color = context.getCompatColor(R.color.colorFrame),
                content = null
            )

            val timerConfig = OkayCamTimerConfig(
                backgroundColor = context.getCompatColor(R.color.colorTimerBg),
                textColor = context.getCompatColor(R.color.colorTimer)
            )

            // By the named-argument order shown below, this sets delay to 0 and onFlash to false.
            val capTestConfig = OkayCamCaptureConfig(
                0,
                false,
                null,
                false
            )

            // Positional arguments follow the named ones here, which Kotlin allows only while delay
            // and onFlash stay in the first two parameter positions.
            val capLiveConfig = OkayCamCaptureConfig(
                delay = 5,
                onFlash = true,
                null,
                false
            )


            // The pair is filled by position, so swapping these two arguments swaps which config
            // sits in each slot.
            val captureConfig = CaptureConfigPair(
                capTestConfig,
                capLiveConfig
            )

            val confirmBtnConfig = OkayCamBtnConfig(
                backgroundColor = context.getCompatColor(R.color.colorConfirm),
                contentColor = context.getCompatColor(R.color.colorConfirmText)
            )

            val retakeBtnConfig = OkayCamBtnConfig(
                backgroundColor = context.getCompatColor(R.color.colorRetake),
                contentColor = context.getCompatColor(R.color.colorRetakeText)
            )

            // Defaults: overlay shown, torch button off, no crop, no width, quality 1f, auto
            // capture off. Mode is passed as FULL, the same as its declared default.
            return OkayCamConfig(
                topLabel = topLabelConfig,
                bottomLabel = bottomLabelConfig,
                frame = frameConfig,
                timer = timerConfig,
                showOverlay = true,
                captureBtnColor = context.getCompatColor(R.color.colorCaptureBtn),
                torchBtnEnabled = false,
                crop = false,
                width = null,
                imageQuality = 1f,
                fullScreen = false,
                instruction = null,
                preview = null,
                showPreviewInstruction = false,
                autoCapture = false,
                captureConfig = captureConfig,
                confirmBtnConfig = confirmBtnConfig,
                retakeBtnConfig = retakeBtnConfig,
                mode = OkayCamAutoCaptureMode.FULL

            )
        }
    }
}
