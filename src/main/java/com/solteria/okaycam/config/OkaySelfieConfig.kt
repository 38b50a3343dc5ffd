/*
 * Holds the look and capture settings for a selfie screen: label, frame, button colors, camera
 * facing, output width, image quality and output path. The companion builds a default instance
 * from app resources, and callers then change the var fields they need before passing the config
 * on.
 */
package com.solteria.okaycam.config

import android.content.Context
import android.os.Parcelable
import com.solteria.okaycam.R
import com.solteria.okaycam.utils.getCompatColor
import com.solteria.okaycam.utils.getDimension
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so the config can be passed in an Intent or Bundle, which requires every nested
 * config to be Parcelable. frameColor is a private val, fixed after construction except through
 * copy().
 */
@Parcelize
data class OkaySelfieConfig(
    var topLabel: OkaySelfieLabelConfig,
    private val frameColor: Int,
    var bottomFrameColor: Int,
    var captureBtnColor: Int,
    var switchBtnConfig: OkaySelfieSwichBtnConfig,
    var confirmBtnConfig: OkayCamBtnConfig,
    var retakeBtnConfig: OkayCamBtnConfig,
    var defaultCameraFacing: CameraFacing,
    var width: Int?,
    var imageQuality: Float,
    var outputPath: String?
) : Parcelable {


    /**
     * init reads every string, color and dimension through the given Context, so that Context must
     * reach the app's resources, and each call returns a new instance.
     */
    companion object {
        /**
         * Lets Java call OkaySelfieConfig.init(context) directly; defaults are the front camera, a
         * shown switch button, quality 1.0f, and null width and output path.
         */
        @JvmStatic
        fun init(context: Context): OkaySelfieConfig = with(context) { return OkaySelfieConfig(topLabel = OkaySelfieLabelConfig(text = getString(R.string.default_seflie_label),
            color = getCompatColor(R.color.colorLabel),
            size = getDimension(R.dimen.txt_size_label)),
            frameColor = getCompatColor(R.color.colorFrameSelfie),
            bottomFrameColor = getCompatColor(R.color.colorSelfieBottomFrame),
            captureBtnColor = getCompatColor(R.color.colorCaptureBtn),
            switchBtnConfig = OkaySelfieSwichBtnConfig(
                color = getCompatColor(R.color.colorSwitchBtn),
                show = true
            ),
            confirmBtnConfig = OkayCamBtnConfig(backgroundColor = getCompatColor((R.color.colorConfirm)),
                contentColor = getCompatColor(R.color.colorConfirmText)),
            retakeBtnConfig = OkayCamBtnConfig(backgroundColor = getCompatColor((R.color.colorRetake)),
                contentColor = getCompatColor(R.color.colorRetakeText)),
            defaultCameraFacing = CameraFacing.FRONT,
            width = null,
            imageQuality = 1.0f,
            outputPath = null)
        }
    }

}
