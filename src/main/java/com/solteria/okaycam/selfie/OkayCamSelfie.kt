/*
 * A selfie screen built on BaseCameraActivity: it reads a parcelable config and a license from the
 * launching intent before the base onCreate runs, then styles its views from that config. Button
 * listeners are attached once the camera starts. A capture writes to the configured output file or
 * to a generated one. A coroutine then rescales and re-saves that file off the main thread and
 * opens ImageActivity for review. Acceptance or failure is reported through
 * OkaySelfieResultManager and the screen finishes, while imgCapture stays disabled from capture
 * until review returns or onStop cancels processing.
 */
package com.solteria.okaycam.selfie

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.lifecycle.lifecycleScope
import com.solteria.okaycam.BaseCameraActivity
import com.solteria.okaycam.R
import com.solteria.okaycam.config.CameraFacing
import com.solteria.okaycam.config.OkaySelfieConfig
import com.solteria.okaycam.imageView.ImageActivity
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class OkayCamSelfie : BaseCameraActivity() {

    var imageFile: File = File("")

    override fun layout() = R.layout.activity_okay_selfie

    lateinit var config: OkaySelfieConfig
    lateinit var license: String

    /**
     * Buttons get listeners only here, so taps before the camera has started have no effect.
     */
    override fun onCameraStarted() {
        imgFlip.setOnClickListener { view -> onFlipClicked(view) }
        imgCapture.setOnClickListener { view -> onCaptureClicked(view) }
        imgBack.setOnClickListener { view -> onBackClicked(view) }
    }

    /**
     * Reports a failure with no image path, then closes the screen; onCaptureFailed also routes
     * here.
     */
    override fun onError(exception: Exception) {
        OkaySelfieResultManager.setResult(false, null, exception)
        finish()
    }

    override fun focusEnabled(): Boolean = false

    /**
     * Any facing other than FRONT, including a missing value, maps to the back lens; it reads
     * config, which must already be assigned.
     */
    override fun initialCameraFacing(): Int {
        val facing = if (config.defaultCameraFacing == CameraFacing.FRONT) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }

        Logger.log("facing => $facing")

        return facing
    }

    override fun onLicenseReceived(): String {
        return license
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the AndroidX result API requires.
     */
    val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResultReceived(result)
        }

    lateinit var imgFlip: ImageView
    lateinit var imgCapture: ImageView
    lateinit var imgBack: ImageView
    lateinit var txtTopLabel: TextView
    lateinit var frmBottom: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Retrieve config & license from the intent immediately
        config = intent.getParcelableExtra("EXTRA_CONFIG")!!
        // Both extras are required: launching without them throws a NullPointerException here, so
        // start() is the way to open this screen.
        license = intent.getStringExtra("EXTRA_LICENSE")!!

        previewSize = PreviewScreenSize.HALF_SCREEN

        super.onCreate(savedInstanceState)

        Logger.log("config => $config")

        imgFlip = findViewById(R.id.imgFlip)
        imgCapture = findViewById(R.id.imgCapture)
        imgBack = findViewById(R.id.imgBack)
        txtTopLabel = findViewById(R.id.txtTopLabel)
        frmBottom = findViewById(R.id.frmBottom)

        val topLabelConfig = config.topLabel
        with(txtTopLabel) {
            // Destructures by component order, so topLabel's components must be text, color and
            // size in that order.
            val (labelText, labelColor, labelSize) = topLabelConfig
            text = labelText
            setTextColor(labelColor)
            textSize = labelSize
        }

        frmBottom.setBackgroundColor(config.bottomFrameColor)

        imgCapture.setColorFilter(config.captureBtnColor)

        val switchBtnConfig = config.switchBtnConfig
        imgFlip.setColorFilter(switchBtnConfig.color)
        // GONE also removes the button from layout, not just from view.
        imgFlip.visibility =
            if (switchBtnConfig.show) View.VISIBLE else View.GONE

    }

    fun onFlipClicked(view: View) {
        // Toggles the lens: front becomes back, and any other facing becomes front.
        val newFacing = if (cameraFacing == CameraSelector.LENS_FACING_FRONT) {
            CameraSelector.LENS_FACING_BACK
        } else {
            CameraSelector.LENS_FACING_FRONT
        }

        switchCamera(newFacing)
    }

    fun onCaptureClicked(view: View) {
        // Blocks a second capture while one is in flight; the failure path finishes the screen
        // rather than re-enabling it.
        imgCapture.isEnabled = false

        val outputPath = config.outputPath
        val outputFile = outputPath?.let { File(it) }

        Logger.log("$outputFile => ${outputFile?.exists()}")

        // The configured path is used only if it already exists as a regular file; for example, a
        // not-yet-created "/x/selfie.jpg" or a directory falls back to a generated file.
        val targetFile =
            if (outputFile == null || !outputFile.isFile || !outputFile.exists())
                FileUtils.generateFile(this)
            else outputFile

        capturePhoto(
            targetFile,
            { exception: Exception -> onCaptureFailed(exception) },
            {
                // Kept in a field so onStop can cancel processing that is still running.
                backgroundJob = lifecycleScope.launch {
                    processBitmapIfNecessary(targetFile.absolutePath)
                }
            }
        )
    }

    fun onBackClicked(view: View) {
        onBackPressed()
    }

    var backgroundJob: Job? = null

    fun onActivityResultReceived(result: ActivityResult) {
        // Result code 103 counts as acceptance: the first entry of EXTRA_IMG_LIST is reported, or
        // an empty string if the list is missing or empty.
        if (result.resultCode == 103) {
            imgCapture.isEnabled = true
            val imageList = result.data?.getStringArrayListExtra("EXTRA_IMG_LIST") ?: emptyList<String>()
            val capturedImagePath = if (imageList.isNotEmpty()) imageList[0] else ""
            OkaySelfieResultManager.setResult(true, capturedImagePath, null)
            finish()
        }

        // A cancelled review only re-enables capture so the user can retake; other result codes
        // leave it disabled.
        if (result.resultCode == RESULT_CANCELED) {
            imgCapture.isEnabled = true
        }
    }

    /**
     * Progress is shown on the caller's thread and the file work runs on IO; if the job is
     * cancelled meanwhile, withContext throws on return, so the hide and launch below are skipped
     * and onStop hides the progress instead.
     */
    internal suspend fun processBitmapIfNecessary(imagePath: String) {
        showProgress("Processing image ...", true)
        withContext(Dispatchers.IO) {
            processBitmap(imagePath)
        }
        showProgress(show = false)

        val intent = Intent(this, ImageActivity::class.java)
        // The processed file is the captured one, overwritten in place, so the same path is passed
        // on for review.
        intent.putExtra("EXTRA_IMG_LIST", arrayListOf(imagePath))
        intent.putExtra("EXTRA_CROPPED", true)
        intent.putExtra("EXTRA_CONFIRM_BTN_CONFIG", config.confirmBtnConfig)
        intent.putExtra("EXTRA_RETAKE_BTN_CONFIG", config.retakeBtnConfig)
        resultLauncher.launch(intent)
    }

    internal fun processBitmap(imagePath: String) {
        var bitmap = BitmapUtils.convertToBitmap(imagePath)
        // Scales only when a width is configured; either way the bitmap is re-encoded over the
        // original file at the configured quality.
        if (config.width != null) {
            bitmap = BitmapUtils.scaleBitmap(bitmap, config.width!!)
        }
        BitmapUtils.saveBitmap(bitmap, imagePath, config.imageQuality)
    }

    internal fun onCaptureFailed(exception: Exception) {
        onError(exception)
    }

    override fun onStop() {
        super.onStop()

        // Cancelling while processing stops ImageActivity from being launched for this capture,
        // so capture is enabled again and the progress hidden.
        backgroundJob?.let {
            if (it.isActive) {
                it.cancel()
                imgCapture.isEnabled = true
                showProgress(show = false)
            }
        }
    }


    companion object {
        @JvmStatic
        fun start(
            activity: Activity,
            license: String,
            config: OkaySelfieConfig = OkaySelfieConfig.init(activity),
            resultListener: SelfieResultListener? = null
        ) {
            // The listener is held in a shared static manager, replacing any earlier one, so the
            // new activity instance can report to it.
            OkaySelfieResultManager.onResult = resultListener
            val intent = Intent(activity, OkayCamSelfie::class.java)
            intent.putExtra("EXTRA_CONFIG", config)
            // Keeps only the part before the first colon, for example "abc:def" becomes "abc".
            intent.putExtra("EXTRA_LICENSE", if (license.contains(":"))
                license.split(":")[0] else license)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }
    }

}
