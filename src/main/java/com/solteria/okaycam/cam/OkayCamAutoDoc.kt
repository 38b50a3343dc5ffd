/*
 * Runs a full-screen camera screen that walks the user through capturing an ID document. It feeds
 * a CameraProcessor with the preview and guide frame, then reacts to its callbacks through
 * processListener. The callbacks drive a staged flow: front image, front image with the torch,
 * then back image. isFrontCapture and isFlashCapture track the current stage so startCapture can
 * label it, and each finished stage is saved to a file held in a public field. The caller learns
 * the outcome through OkayCamResultManager: a cancel reports failure, and result code 104 from the
 * image review screen reports success with the image paths.
 */
package com.solteria.okaycam.cam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.solteria.okaycam.AutoDocCompletionTask
import com.solteria.okaycam.CaptureButtonRevealTask
import com.solteria.okaycam.captureAfterDelay
import com.solteria.okaycam.prepareBackCaptureAfterDelay
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoCaptureConfig
import com.solteria.okaycam.help.HelpActivity
import com.solteria.okaycam.imageView.ImageActivityAuto
import com.solteria.okaycam.listener.CameraProcessListener
import com.solteria.okaycam.misc.Utilities
import com.solteria.okaycam.processor.CameraProcessor
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.CameraOverlayAuto
import com.solteria.okaycam.utils.CropUtilsAuto
import com.solteria.okaycam.utils.DrawingListenerAuto
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.utils.Logger
import com.solteria.okaycam.utils.px
import com.solteria.okaycam.view.GuideFrameView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

class OkayCamAutoDoc : AppCompatActivity(), DrawingListenerAuto {
    /**
     * Read from the launching intent in onCreate before anything else uses it. autoCapture decides
     * whether the manual button shows and whether a stable detection starts capture by itself.
     */
    internal lateinit var mConfig: OkayCamAutoCaptureConfig

    internal lateinit var instructionsText: TextView
    private lateinit var actionStatus: TextView
    private lateinit var errorText: TextView
    internal lateinit var guideFrameView: GuideFrameView
    internal lateinit var camOverlayAuto: CameraOverlayAuto
    private lateinit var processor: CameraProcessor

    //Local file path of frontImageFile
    lateinit var frontImageFile: File
    /**
     * Assigned only in completeScanFrontWithFlash, and filled by the same save path as the front
     * image.
     */
    lateinit var frontImageFileWithFlash: File

    //Local file path of backImageFile
    lateinit var backImageFile: File

    /**
     * Stage flags read by startCapture. Front is true/false, flash is false/true, and back is
     * false/false. completeScanBack and a processing error both set isFrontCapture back to true.
     */
    private var isFrontCapture = true
    private var isFlashCapture = false

    internal val cropUtils = CropUtilsAuto()
    internal var screenHeight: Int = 0
    internal var screenWidth: Int = 0
    lateinit var captureButton: ImageButton
    /**
     * Holds the last CaptureButtonRevealTask job so hideCaptureButton can cancel it before starting
     * another. This keeps at most one such job pending.
     */
    private var captureJob: Job? = null

    /**
     * Registered as a field initializer, so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires.
     */
    private val imageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onImageResult(this, result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both extras are read before super.onCreate. The !! throws if a caller skipped start()
        // and did not supply EXTRA_CONFIG or EXTRA_LICENSE.
        mConfig = intent.getParcelableExtra("EXTRA_CONFIG")!!
        val licenseId = intent.getStringExtra("EXTRA_LICENSE")!!

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_test)

        // Setup top bar
        findViewById<ImageButton>(R.id.camera_back_button).setOnClickListener { onCancelClicked(this, it) }
        val textAutoCapture = findViewById<TextView>(R.id.tv_autocapture_status)

        captureButton = findViewById(R.id.camera_capture_button)
        // With auto-capture off, the manual button becomes visible and the status label says so.
        // Otherwise the button keeps its layout visibility.
        if (mConfig.autoCapture == false) {
            captureButton.visibility = View.VISIBLE
            textAutoCapture.text = "AUTO-CAPTURE OFF"
        }

        captureButton.setOnClickListener { onCaptureClicked(this, it) }

        // Setup user guidance
        findViewById<ImageButton>(R.id.help).setOnClickListener { onHelpClicked(this, it) }

        // Layout

        val displayMetrics = resources.displayMetrics
        Logger.log("width => ${px(displayMetrics.heightPixels.toFloat())}")
        // The full display size in pixels is shared with the overlay and the processor so both
        // work in the same coordinate space.
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        camOverlayAuto = findViewById(R.id.camOverlay)
        camOverlayAuto.screenHeight = screenHeight
        camOverlayAuto.drawingListener = this

        instructionsText = findViewById(R.id.camera_camera_instructions)
        errorText = findViewById(R.id.camera_camera_error)
        actionStatus = findViewById(R.id.actionStatus)
        actionStatus.visibility = View.GONE
        guideFrameView = findViewById(R.id.camera_guide_frame)


        // Forwards each rectangle computed by the overlay to the guide frame so the drawn border
        // follows the overlay bounds.
        camOverlayAuto.drawingListener = object : DrawingListenerAuto {
            override fun onDrawingComplete(frame: RectF) {
                //draw the rectangle view based on the updated bounds
                guideFrameView.setFrameRect(frame)
            }
        }

        guideFrameView.changeBorderPaint(Color.WHITE)

        val previewView: PreviewView = findViewById(R.id.camera_preview)
        // Receives processListener, so every detection and capture event below comes back through
        // that object.
        processor = CameraProcessor(
            previewView,
            guideFrameView,
            this,
            mConfig,
            processListener
        )

        //set camera screen size into preview processor
        processor.setContentViewSize(Size(screenWidth, screenHeight))

        Utilities.applyWindowInsets(this)

        // Set up the modern back press callback
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleCancel(this@OkayCamAutoDoc)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only the first. The guide frame returns to the front state and
        // detection is set up again, pairing with stopDetection in onStop.
        Utilities.checkAndRequestPermission(this, 100)
        guideFrameView.resetToFront()
        processor.setupObjectDetection(this)
        processor.changeUIState(true)
    }

    override fun onDrawingComplete(frame: RectF) {
        TODO("Not yet implemented")
    }

    override fun onStop() {
        super.onStop()
        // Stops detection whenever the screen leaves view. onDestroy repeats the call for the case
        // where the activity is torn down directly.
        processor.stopDetection(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        processor.stopDetection(true)
    }

    companion object {

        @JvmStatic
        fun start(
            activity: Activity,
            license: String,
            config: OkayCamAutoCaptureConfig = OkayCamAutoCaptureConfig.init(),
            resultListener: ((Boolean, List<String>?, Exception?) -> Unit)? = null
        ) {
            OkayCamResultManager.onResult = resultListener
            val intent = Intent(activity, OkayCamAutoDoc::class.java).apply {
                putExtra("EXTRA_LICENSE", license)
                putExtra("EXTRA_CONFIG", config)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            activity.startActivity(intent)
        }

        /**
         * Only result code 104 counts as success. It forwards the returned paths, or an empty list
         * when the data is missing, and closes this screen. Any other code leaves the camera open
         * for another attempt.
         */
        private fun onImageResult(doc: OkayCamAutoDoc, result: ActivityResult) {
            if (result.resultCode == 104) {
                val imagePaths = result.data?.getStringArrayListExtra("EXTRA_IMG_LIST") ?: emptyList()
                OkayCamResultManager.setResult(true, imagePaths, null)
                doc.finish()
            }
        }

        private fun onCancelClicked(doc: OkayCamAutoDoc, view: View) {
            handleCancel(doc)
        }

        private fun onCaptureClicked(doc: OkayCamAutoDoc, view: View) {
           doc.startCapture()
        }

        private fun onHelpClicked(doc: OkayCamAutoDoc, view: View) {
            doc.startActivity(Intent(doc, HelpActivity::class.java))
        }

        // End Activity
        private fun handleCancel(doc: OkayCamAutoDoc) {
            Log.d("OkayCamAutoDoc", "User cancelled")
            OkayCamResultManager.setResult(false, null, Exception("User cancelled"))
            doc.finish()
        }

        /**
         * Applies only in auto-capture mode. It cancels any pending delay job, hides the button,
         * and starts a new CaptureButtonRevealTask in lifecycleScope, which is cancelled
         * automatically when the activity is destroyed.
         */
        private fun hideCaptureButton(doc: OkayCamAutoDoc, ){
            if (doc.mConfig.autoCapture == true) {
                //cancel if not null
                doc.captureJob?.cancel()

                doc. captureButton.visibility = View.INVISIBLE
                doc.captureJob = doc.lifecycleScope.launch { CaptureButtonRevealTask(doc).run() }
            }
        }

        // Opens the image review screen with the captured image paths
        fun gotoImageActivity(doc: OkayCamAutoDoc, imagePaths: ArrayList<String>) {
            val intent = Intent(doc, ImageActivityAuto::class.java)
            intent.putExtra("EXTRA_CONFIG", doc.mConfig)
            intent.putStringArrayListExtra("EXTRA_IMG_LIST", imagePaths)
            doc.imageLauncher.launch(intent)
        }

        /**
         * The icon is sized from the text, at 1.2 times the text size. For example, 40 px text
         * gives a 48 by 48 px icon. The text colour is always set to white here.
         */
        private fun updateDetectionMessage(doc: OkayCamAutoDoc, message: String, iconRes: Int, color: Int) {
            val icon: Drawable? = ContextCompat.getDrawable(doc, iconRes)
            icon?.setBounds(0, 0, (doc.errorText.textSize * 1.2).toInt(), (doc.errorText.textSize * 1.2).toInt())
            doc.errorText.text = message
            doc.errorText.setTextColor(Color.WHITE)
            doc.errorText.setCompoundDrawables(icon, null, null, null)
            doc.errorText.compoundDrawablePadding = 8
            doc.errorText.visibility = View.VISIBLE
        }

        /**
         * Maps the processor's status codes to guidance. 1 means hold still, with a green border,
         * and also hides the manual button. 2 and 3 mean move closer or farther, 4 is glare, 5 is
         * tilt, and 6 is misalignment, all with a red border. Any other code, such as 0, hides the
         * message and restores the white border.
         */
        private fun showDetectionStatus(status: Int, doc: OkayCamAutoDoc) {
            when (status) {
                1 -> {
                    hideCaptureButton(doc)
                    updateDetectionMessage(doc,"Hold still", R.drawable.back_hand_24dp, Color.GREEN)
                    doc.guideFrameView.changeBorderPaint(Color.GREEN)
                }
                2 -> {
                    updateDetectionMessage(doc,"Move device closer", R.drawable.warning_24dp, Color.RED)
                    doc.guideFrameView.changeBorderPaint(Color.RED)
                }
                3 -> {
                    updateDetectionMessage(doc,"Move device farther", R.drawable.warning_24dp, Color.RED)
                    doc.guideFrameView.changeBorderPaint(Color.RED)
                }
                4 -> {
                    updateDetectionMessage(doc,"Glare Detected", R.drawable.glare_24dp, Color.YELLOW)
                    doc.guideFrameView.changeBorderPaint(Color.RED)
                }
                5 -> {
                    updateDetectionMessage(doc,"Over Tilted", R.drawable.rotate_24dp, Color.RED)
                    doc.guideFrameView.changeBorderPaint(Color.RED)
                }
                6 -> {
                    updateDetectionMessage(doc,"Align ID within frame", R.drawable.crop_free_24dp, Color.RED)
                    doc.guideFrameView.changeBorderPaint(Color.RED)
                }
                else -> {
                    doc.errorText.visibility = View.GONE
                    doc.guideFrameView.changeBorderPaint(Color.WHITE)
                }
            }
        }

        /**
         * A stable detection always turns the border green. It starts capture only when
         * autoCapture is true; otherwise the user still has to press the button.
         */
        private fun onDetectionStable(doc: OkayCamAutoDoc){
            doc.guideFrameView.changeBorderPaint(Color.GREEN)
            if (doc.mConfig.autoCapture == true) {
                doc.startCapture()
            }
        }

        private fun showFrontPrompt(doc: OkayCamAutoDoc) {
            doc.instructionsText.text = "Position Front of ID"
            Log.w("OkayCamAutoDoc", "prepareForFrontCapture")
        }

        private fun onFrontCaptureComplete(doc: OkayCamAutoDoc) {
            // Front captured
            doc.errorText.visibility = View.GONE
            doc.actionStatus.visibility = View.GONE
            doc.errorText.text = ""
            Log.w("OkayCamAutoDoc", "completeFrontCapture")
        }

        /**
         * Shows the hold-still prompt and turns the torch on through the processor. It then
         * launches captureAfterDelay in lifecycleScope.
         */
        private fun prepareFlashCapture(doc: OkayCamAutoDoc) {
            updateDetectionMessage(doc,"Hold still", R.drawable.back_hand_24dp, Color.GREEN)
            doc.instructionsText.text = "Position Front of ID"
            doc.processor.activateTorch()
            Log.w("OkayCamAutoDoc", "prepareForFrontCapture")
            doc.lifecycleScope.launch { captureAfterDelay(doc) }
        }

        private fun completeFlashCapture(doc: OkayCamAutoDoc) {
            doc.guideFrameView.showSuccessAnimated()
            doc.guideFrameView.showCenterIcon(false)
            doc.errorText.visibility = View.GONE
            doc.actionStatus.visibility = View.GONE
            Log.w("OkayCamAutoDoc", "completeFrontCapture")
        }

        private fun completeBackCapture(doc: OkayCamAutoDoc) {
            doc.guideFrameView.showBackIcon(false)
            doc.errorText.visibility = View.GONE
            doc.actionStatus.visibility = View.GONE
            doc.guideFrameView.showSuccessAnimated()
            Log.w("OkayCamAutoDoc", "completeBackCapture")
        }

        /**
         * Shows the cleaned error in red and calls changeUIState(true) on the processor, the same
         * call onStart makes, so the user can retry.
         */
        private fun showCaptureError(doc: OkayCamAutoDoc, error: String) {
            doc.errorText.setTextColor(Color.RED)
            doc.errorText.text = "Capture error. $error"
            doc.errorText.visibility = View.VISIBLE
            doc.processor.changeUIState(true)
        }
    }

    /**
     * Built at construction time and handed to the processor in onCreate. Each callback that
     * touches views posts that work with runOnUiThread, so it runs on the main thread whatever
     * thread the processor calls from.
     */
    val processListener = object: CameraProcessListener {

        fun detectedObjects(
            objects: ArrayList<RectF>,
            labels: ArrayList<String>
        ){
            Log.d("CameraProcessor", "Detected ${objects.size} objects: ${labels}")
        }

        // Forwards the raw status code; showDetectionStatus decides the message and border colour.
        override fun onDetectionStatus(detectionStatus: Int) {
            runOnUiThread {
                showDetectionStatus(detectionStatus, this@OkayCamAutoDoc)
            }
        }

        override fun onDetectionIsStable() {
            runOnUiThread {
                onDetectionStable(this@OkayCamAutoDoc)
            }
        }

        override fun initiateScanFront() {
            //init scan front
            hideCaptureButton(this@OkayCamAutoDoc)
            runOnUiThread {
                showFrontPrompt(this@OkayCamAutoDoc)
            }
        }

        // Saves the bitmap to a newly generated file at the configured imageQuality before the UI
        // update is posted, so the file is written when onFrontCaptureComplete runs.
        override fun completeScanFront(frontImage: Bitmap) {
            //init front local file
            this@OkayCamAutoDoc.frontImageFile = FileUtils.generateFile(context = this@OkayCamAutoDoc, null,false)

            //save image into local file
            BitmapUtils.saveBitmap(frontImage, this@OkayCamAutoDoc.frontImageFile.absolutePath, this@OkayCamAutoDoc.mConfig.imageQuality)

            //show result scan front in UI
            runOnUiThread {
                onFrontCaptureComplete(this@OkayCamAutoDoc)
            }
        }

        // Moves to the flash stage (front false, flash true) before any UI work, so a startCapture
        // triggered afterwards shows "Capturing with Flash...".
        override fun initiateScanFrontWithFlash() {
            this@OkayCamAutoDoc.isFrontCapture = false
            this@OkayCamAutoDoc.isFlashCapture = true
            //init scan front with flash
            hideCaptureButton(this@OkayCamAutoDoc)
            runOnUiThread {
                prepareFlashCapture(this@OkayCamAutoDoc)
            }
        }

        override fun completeScanFrontWithFlash(frontImageWithFlash: Bitmap) {
            this@OkayCamAutoDoc.frontImageFileWithFlash = FileUtils.generateFile(context = this@OkayCamAutoDoc, null,false)

            // activateTorch is called again after the flash image arrives, once
            // prepareFlashCapture has already called it.
            this@OkayCamAutoDoc.processor.activateTorch()

            //save image into local file
            BitmapUtils.saveBitmap(frontImageWithFlash, this@OkayCamAutoDoc.frontImageFileWithFlash.absolutePath, this@OkayCamAutoDoc.mConfig.imageQuality)

            runOnUiThread {
                completeFlashCapture(this@OkayCamAutoDoc)
            }
        }

        // Clears the flash flag, leaving both flags false so startCapture reports the back side.
        // prepareBackCaptureAfterDelay is launched in lifecycleScope without posting to the UI thread.
        override fun initiateScanBack() {
            this@OkayCamAutoDoc.isFrontCapture = false
            this@OkayCamAutoDoc.isFlashCapture = false
            hideCaptureButton(this@OkayCamAutoDoc)
            this@OkayCamAutoDoc.lifecycleScope.launch { prepareBackCaptureAfterDelay(this@OkayCamAutoDoc) }
        }

        // Resets isFrontCapture to true so the next round starts at the front stage. It then saves
        // the back image the same way as the front.
        override fun completeScanBack(backImage: Bitmap) {
            this@OkayCamAutoDoc.isFrontCapture = true

            //create file
            this@OkayCamAutoDoc.backImageFile = FileUtils.generateFile(context = this@OkayCamAutoDoc, null,false)

            //save image into local file
            BitmapUtils.saveBitmap(backImage, this@OkayCamAutoDoc.backImageFile.absolutePath, this@OkayCamAutoDoc.mConfig.imageQuality)

            //show result scan back in UI
            this@OkayCamAutoDoc.runOnUiThread {
                completeBackCapture(this@OkayCamAutoDoc)
            }
        }

        // An empty message means success and does nothing. Otherwise a leading numeric code is
        // stripped before display; for example, "12: Blur detected" becomes "Blur detected". The
        // full text is still logged, and the stage returns to front.
        override fun completeProcessImage(errorMessage: String) {
            if(errorMessage.length > 0){
                val reason = Regex("^\\d+:\\s*").replaceFirst(errorMessage, "")
                Log.w("OkayCamAutoDoc", "processImageFailure: $errorMessage")
                this@OkayCamAutoDoc.isFrontCapture = true
                this@OkayCamAutoDoc.runOnUiThread {
                    showCaptureError(this@OkayCamAutoDoc, reason)
                }
            }
        }

        // Runs AutoDocCompletionTask on Dispatchers.IO in a new CoroutineScope rather than
        // lifecycleScope, so the work stays off the main thread and is not tied to this activity's
        // lifecycle.
        override fun completeScanActivity() {
            //start scan activity on background
            CoroutineScope(Dispatchers.IO).launch { AutoDocCompletionTask(this@OkayCamAutoDoc).run() }
        }
    }

    /**
     * Called from the manual button and from onDetectionStable. It shows a status line whose text
     * depends on the stage flags, checking front first, then flash, then back. It then asks the
     * processor to capture.
     */
    fun startCapture(){
        actionStatus.visibility = View.VISIBLE
        // Base drawable
        val icon = ContextCompat.getDrawable(this@OkayCamAutoDoc, R.drawable.sparkles_24dp)?.apply {
            // Set bounds before applying
            setBounds(0, 0, 48, 48) // width, height in px
        }

        actionStatus.setCompoundDrawables(icon, null, null, null)
        if (this.isFrontCapture) {
            actionStatus.text = "Analyzing Front ID..."
        } else if(this.isFlashCapture){
            actionStatus.text = "Capturing with Flash..."
        }else {
            actionStatus.text = "Analyzing Back ID..."
        }
        actionStatus.setTextColor(Color.WHITE)
        actionStatus.setCompoundDrawables(icon, null, null, null)
        actionStatus.compoundDrawablePadding = 8
        actionStatus.visibility = View.VISIBLE
        this.processor.startCaptureImage(this@OkayCamAutoDoc)


    }
}
