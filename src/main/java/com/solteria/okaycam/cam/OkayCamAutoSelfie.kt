/*
 * Runs a full-screen selfie camera that captures a face photo automatically once a liveness
 * processor reports the face held still long enough, then hands the saved image to a review
 * screen. The static start call stores the caller's result callback in OkaySelfieResultManager and
 * launches this activity with the config and license as extras. In the activity, onCreate wires
 * the views and builds the LivenessDetectionProcessor, and onStart arms capture and begins
 * detection. Detection status codes arrive through detectListener and update the prompts, the oval
 * colour and a two-second capture countdown. Reaching the review screen, cancelling or getting a
 * confirmed image back reports a result through OkaySelfieResultManager and finishes.
 */
package com.solteria.okaycam.cam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoSelfieConfig
import com.solteria.okaycam.helpSelfie.HelpSelfieActivity
import com.solteria.okaycam.imageView.ImageActivityAutoSelfie
import com.solteria.okaycam.listener.LiveDetectionProcessListener
import com.solteria.okaycam.misc.Utilities
import com.solteria.okaycam.processor.LivenessDetectionProcessor
import com.solteria.okaycam.selfie.OkaySelfieResultManager
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.CameraOverlayAutoOval
import com.solteria.okaycam.utils.DrawingListenerAutoOval
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.view.LiveOvalView
import com.xendity.util.misc.XenViewUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OkayCamAutoSelfie : AppCompatActivity(), DrawingListenerAutoOval {

    private lateinit var mConfig: OkayCamAutoSelfieConfig

    private var capturedPath: String? = null
    /**
     * Gates auto capture: set false when the countdown fires so no second countdown can trigger a
     * capture, and set true again only when a capture yields no bitmap or when onStart runs.
     */
    private var captureEnabled = true
    /**
     * Pending auto-capture countdown; while non-null, repeated "still" statuses do not start
     * another one.
     */
    private var detectionJob: Job? = null
    private var hideButtonJob: Job? = null
    /**
     * Two seconds, used both as the hold-still time before auto capture and as the time the manual
     * button stays hidden.
     */
    private val delayMillis = 1000L * 2
    private lateinit var errorText: TextView
    private lateinit var actionStatus: TextView
    private lateinit var overlayView: LiveOvalView
    private lateinit var captureButton: ImageButton
    private lateinit var processor: LivenessDetectionProcessor

    companion object {
        var resultCallback: ((success: Boolean, imagePath: String?, error: Exception?) -> Unit)? =
            null


        /**
         * Saves the callback before launching so the activity can report through the manager
         * without the callback travelling in the Intent; the config is put in the Intent as a
         * Parcelable and read back in onCreate.
         */
        @JvmStatic
        fun start(
            activity: Activity,
            licenseKey: String,
            config: OkayCamAutoSelfieConfig = OkayCamAutoSelfieConfig.init(),
            callback: ((success: Boolean, imagePath: String?, error: Exception?) -> Unit)? = null
        ) {
            // Store the callback via manager
            OkaySelfieResultManager.onResult = callback

            val intent = Intent(activity, OkayCamAutoSelfie::class.java).apply {
                putExtra("EXTRA_LICENSE", licenseKey)
                putExtra("EXTRA_CONFIG", config)
            }
            activity.startActivity(intent)
        }


    }

    /**
     * The processor may report from a background thread, so each status is moved onto the UI
     * thread before any view is touched.
     */
    private val detectListener = object : LiveDetectionProcessListener {
        override fun onFaceDetectionStatus(detectionStatus: Int) {
            runOnUiThread { handleDetectionStatus(detectionStatus) }
        }
    }

    override fun onDrawingComplete() {
        Log.i("OkayCamAutoSelfie", "onDrawingComplete")
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(result)
        }


    /**
     * Maps processor status codes to prompts and frame colours and drives the countdown. Codes 0
     * and 1 keep or start the countdown and return early, so the reset at the end is skipped.
     * Every other code cancels the countdown and clears it, so the face must be held still for the
     * full two seconds again. Example: 0 at t=0 starts the job, 0 at t=1s leaves it running, 2 at
     * t=1.5s cancels it, and the next 0 at t=3s starts a fresh countdown that fires at t=5s.
     */
    private fun handleDetectionStatus(status: Int) {

        actionStatus.visibility = View.GONE
        Log.d("Rowan",status.toString())
        when (status) {
            0,
            1 -> {
                hideCaptureButton()
                updateDetectionMessage(
                    "Please Hold Face Still",
                    R.drawable.glare_24dp,
                    Color.YELLOW
                )
                overlayView.setFrameColor(Color.GREEN)

                showAnalyzeTxt()
                if (captureEnabled) {
                    // Continuous "still" reports must not restart the timer, or capture would
                    // never fire.
                    if (detectionJob == null) {
                        overlayView.setFrameColor(Color.GREEN)

                        // Capture automatically once the face has been held still long enough
                        detectionJob = lifecycleScope.launch {
                            // The job runs in lifecycleScope, so it is cancelled if the activity
                            // is destroyed during the delay.
                            delay(delayMillis)
                            // Cleared before capture so later "still" reports cannot queue another
                            // countdown while this capture is still running.
                            captureEnabled = false
                            startCapture()
                        }
                    }

                }
                return
            }

            2 -> {
                updateDetectionMessage(
                    "Face Rotate Right",
                    R.drawable.rotate_24dp,
                    Color.RED
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }

            3 -> {


                updateDetectionMessage(
                    "Face Rotate Left",
                    R.drawable.warning_24dp,
                    Color.RED
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }

            5 -> {
                updateDetectionMessage(
                    "Face Lift Up",
                    R.drawable.glare_24dp,
                    Color.YELLOW
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }

            6 -> {
                updateDetectionMessage(
                    "Face Too Far",
                    R.drawable.crop_free_24dp,
                    Color.RED
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }

            4 -> {
                updateDetectionMessage(
                    "Face Tilt Down",
                    R.drawable.crop_free_24dp,
                    Color.RED
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }

            8 -> {
                updateDetectionMessage(
                    "Face Out of Frame",
                    R.drawable.crop_free_24dp,
                    Color.RED
                )
                overlayView.setFrameColor(Color.RED)
                detectionJob?.cancel()
            }
            else -> {
                errorText.visibility = View.GONE
                overlayView.setFrameColor(Color.WHITE)
                detectionJob?.cancel()
            }
        }
        detectionJob = null

    }

    /**
     * Asks the processor for the current frame. On success it scales the frame to the configured
     * width, writes it to a new file and opens the review screen. On a null frame it only re-arms
     * captureEnabled, so the next "still" report after a status reset can start a new countdown.
     * The capture button calls this directly, without checking captureEnabled.
     */
    private fun startCapture() {
        // Call captureBitmap from the LivenessDetectionProcessor instance
        processor.captureBitmap(object : LivenessDetectionProcessor.BitmapCaptureCallback {
            override fun onBitmapCaptured(bitmap: Bitmap?) {
                if (bitmap != null) {
                    // Generate the output file for the bitmap
                    val outputFile =
                        FileUtils.generateFile(this@OkayCamAutoSelfie, null, false)
                    // Adjust bitmap width as per config
                    val adjustedImage =
                        BitmapUtils.scaleBitmap(bitmap, mConfig.width!!)
                    BitmapUtils.saveBitmap(adjustedImage, outputFile.absolutePath, 1.0f)
                    // Use the saved image file path for further processing (e.g., preview, next activity)
                    capturedPath = outputFile.absolutePath
                    capturedPath?.let { path ->
                        gotoImageActivity(arrayListOf(path))
                    }
                } else {
                    // Failed to capture bitmap, re-enable capture
                    captureEnabled = true
                }
            }
        })
    }

    private fun gotoImageActivity(imageList: ArrayList<String>) {
        val intent = Intent(this, ImageActivityAutoSelfie::class.java)
        intent.putExtra("EXTRA_IMG_LIST", imageList)
        // Launched for a result so the review screen's answer comes back through onActivityResult.
        resultLauncher.launch(intent)
    }

    /**
     * Reports a failed result with a "User cancelled" exception and closes; both the back button
     * and the system back gesture come here.
     */
    private fun handleCancel() {
        Log.d("OkayCamAutoSelfie", "User cancelled")

        OkaySelfieResultManager.setResult(
            success = false,
            imagePath = null,
            error = Exception("User cancelled")
        )

        finish()
    }

    private fun onHelpClicked(view: View) {
        // Start the HelpActivity
        val helpIntent = Intent(this, HelpSelfieActivity::class.java)
        startActivity(helpIntent)
    }

    /**
     * The overlay receives the root size before its oval size is read, and the processor is then
     * given the root size as the preview size along with that oval size for face detection.
     */
    private fun onRootSizeChanged(w: Int, h: Int) {

        overlayView.setRootViewSize(w, h)

        // Setup sizing
        val previewSize = Size(w, h)

        processor.setFaceDetectionSize(overlayView.getOvalSize(), previewSize)

    }

    /**
     * Only RESULT_OK is handled: the first path in the returned list is reported as success and
     * the activity finishes. An empty or missing list gives an empty path. Any other result code
     * leaves the camera screen open.
     */
    private fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data

            val capturedPaths: List<String> =
                data?.getStringArrayListExtra("EXTRA_IMG_LIST") ?: emptyList()
            val capturedPath = if (capturedPaths.isNotEmpty()) capturedPaths[0] else ""

            OkaySelfieResultManager.setResult(
                success = true,
                imagePath = capturedPath,
                error = null
            )
            finish()
        }
    }

    /**
     * Each call restarts the two-second timer, so the manual button stays hidden while "still"
     * reports keep arriving and reappears two seconds after the last one.
     */
    private fun hideCaptureButton() {
        hideButtonJob?.cancel()
        captureButton.visibility = View.INVISIBLE
        hideButtonJob = lifecycleScope.launch {
            delay(delayMillis)
            captureButton.visibility = View.VISIBLE
        }
    }

    private fun updateDetectionMessage(
        message: String,
        iconRes: Int,
        textColor: Int
    ) {


        // Size the icon relative to the text
        val drawable = ContextCompat.getDrawable(this, iconRes)
        drawable?.setBounds(
            0,
            0,
            (errorText.textSize * 1.2).toInt(),
            (errorText.textSize * 1.2).toInt()
        )

        errorText.setCompoundDrawables(drawable, null, null, null)
        errorText.text = message
        errorText.setTextColor(textColor)
        errorText.visibility = View.VISIBLE
    }

    /**
     * Shows the "Analyzing Face..." line with a 48×48 sparkle icon on its start side, 8 px from
     * the text.
     */
    private fun showAnalyzeTxt() {
        actionStatus.visibility = View.VISIBLE

        // Set the compound drawable (icon) on one side, e.g., start (left)
        val drawable =
            ContextCompat.getDrawable(this, R.drawable.sparkles_24dp)
        drawable?.setBounds(0, 0, 48, 48)

        actionStatus.setCompoundDrawables(drawable, null, null, null)

        actionStatus.text = "Analyzing Face..."
        actionStatus.setTextColor(Color.WHITE)
        actionStatus.setCompoundDrawables(
            drawable,
            null,
            null,
            null
        ) // left
        actionStatus.compoundDrawablePadding = 8
        actionStatus.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get config from intent
        mConfig = intent.getParcelableExtra("EXTRA_CONFIG")!!
        // Throws if the license extra is absent, so the activity cannot run without one.
        intent.getStringExtra("EXTRA_LICENSE")!!
        // Keep the screen on while this activity is visible
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Set layout
        setContentView(R.layout.activity_camera_oval)
        actionStatus = findViewById<TextView>(R.id.actionStatus)
        errorText = findViewById<TextView>(R.id.camera_camera_instructions)
        overlayView = findViewById<LiveOvalView>(R.id.camera_guide_frame)
        findViewById<CameraOverlayAutoOval>(R.id.camOverlay).drawingListener = this

        captureButton =
            findViewById<ImageButton>(R.id.camera_capture_button)

        // Manual capture goes straight to startCapture.
        captureButton.setOnClickListener { startCapture() }
        // Set up UI components
        actionStatus.visibility = View.GONE

        overlayView.setFrameColor(Color.WHITE)
        // Setup back, help
        findViewById<ImageButton>(R.id.camera_back_button).setOnClickListener { handleCancel() }
        findViewById<ImageButton>(R.id.help).setOnClickListener { onHelpClicked(it) }

        // Setup live detection
        processor = LivenessDetectionProcessor(detectListener)
        // The activity is passed along with the preview view, presumably so the processor can bind
        // the camera to this lifecycle.
        processor.setCameraPreview(findViewById<PreviewView>(R.id.camera_preview), this)


        // Monitor root view size changes
        XenViewUtil.getViewSizeWhenReady(findViewById<View>(R.id.okaycamautoselfie)) { w, h ->
            onRootSizeChanged(w, h)
        }

        // Apply window insets
        Utilities.applyWindowInsets(this)

        // Setup back press handler
        onBackPressedDispatcher.addCallback(
            this, // LifecycleOwner is your activity
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleCancel()
                }
            }
        )

    }

    /**
     * Runs again on each return to the foreground, for example from the help screen, so prompts,
     * oval colour and captureEnabled are reset before detection restarts.
     */
    override fun onStart() {
        super.onStart()

        // Check and request the required permissions
        Utilities.checkAndRequestPermission(this, 100)

        actionStatus.visibility = View.GONE

        errorText.text = "Position your face in the oval"
        errorText.visibility = View.VISIBLE
        errorText.setTextColor(Color.WHITE)
        overlayView.setFrameColor(Color.WHITE)
        captureEnabled = true
        detectionJob?.cancel()
        detectionJob = null
        // Start face detection
        processor.startFaceObjectDetection(this)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera when the activity is torn down. Without this the session would
        // outlive the screen.
        processor.closeCameraSession()

    }
}
