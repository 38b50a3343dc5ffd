/*
 * Runs a document capture screen on top of BaseCameraActivity. The static start entry stores a
 * result callback in OkayCamResultManager and launches either this activity or OkayCamAutoDoc,
 * passing the config and license as extras. onCreate reads those extras and binds the overlay,
 * labels, timer and optional instruction card to the config; the capture button is wired only once
 * the camera reports it has started. A tap drains a list taken from captureConfig one entry at a
 * time through captureQueue, collecting a file path per entry in photos. When the list empties,
 * processCapturedPhotos runs, and ImageActivity's result, handled by handleActivityResult, decides
 * whether the paths are reported and the screen finished.
 */
package com.solteria.okaycam.cam

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import com.solteria.okaycam.BaseCameraActivity
import com.solteria.okaycam.processCapturedPhotos
import com.solteria.okaycam.R
import com.solteria.okaycam.config.IdType
import com.solteria.okaycam.config.OkayCamAutoCaptureConfig
import com.solteria.okaycam.config.OkayCamCaptureConfig
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.imageView.ImageActivity
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.CameraOverlay
import com.solteria.okaycam.utils.CropUtils
import com.solteria.okaycam.utils.DrawingListener
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.utils.Logger
import com.solteria.okaycam.utils.PreciseCountdown
import com.solteria.okaycam.utils.changePercentage
import com.solteria.okaycam.utils.dp
import com.solteria.okaycam.utils.px
import java.io.File
import java.util.LinkedList
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Besides the camera callbacks, it receives onDrawingComplete from the CameraOverlay, because
 * onCreate registers it as the overlay's drawingListener.
 */
class OkayCamDoc : BaseCameraActivity(), DrawingListener {

    companion object {

        /**
         * The callback goes into OkayCamResultManager.onResult rather than into the intent;
         * onError and handleActivityResult report through that manager.
         */
        @JvmStatic
        fun start(
            activity: Activity,
            license: String,
            config: OkayCamConfig = OkayCamConfig.init(activity),
            resultListener: ((
                isSuccess: Boolean, imageLst: List<String>?, error: Exception?
            ) -> Unit)? = null
        ) {
            OkayCamResultManager.onResult = resultListener
            // The comparison with true makes a null autoCapture behave like false, which opens the
            // manual screen.
            val intent: Intent = if (config.autoCapture == true) {
                Intent(activity, OkayCamAutoDoc::class.java)
            } else {
                Intent(activity, OkayCamDoc::class.java)
            }
            intent.apply {
                // The auto screen gets an OkayCamAutoCaptureConfig built from only width,
                // imageQuality, mode and autoCapture, so other settings in config do not reach it.
                putExtra("EXTRA_CONFIG", if (config.autoCapture == true) OkayCamAutoCaptureConfig(config.width, config.imageQuality, config.mode, config.autoCapture) else config)

                //keep only the part before ':'
                val key = license.let {
                    // For example "abc:xyz" gives "abc", "a:b:c" gives "a", and a string with no
                    // ':' is passed unchanged.
                    if (it.contains(":")) it.split(":")[0]
                    else it
                }

                putExtra("EXTRA_LICENSE", key)

                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            activity.startActivity(intent)
        }

    }

    /**
     * Read from EXTRA_CONFIG before super.onCreate, so it is already set whenever the base class
     * or bindViews uses it.
     */
    private lateinit var config: OkayCamConfig
    internal val mConfig get() = config

    /**
     * Replaced by a new list on each capture tap. It gets one absolute path per queue entry, in
     * queue order, added just before that entry's shot.
     */
    private var photos = arrayListOf<String>()
    internal val mPhotos get() = photos

    private lateinit var license: String

    private val scope = CoroutineScope(EmptyCoroutineContext)
    /**
     * Holds the job that runs processCapturedPhotos, so onStop can cancel it while it is still
     * active.
     */
    private var countdownJob: Job? = null

    /**
     * Raw display pixel sizes taken in onCreate; screenHeight is handed to the overlay and both
     * size the default full-screen frame.
     */
    internal var screenHeight = 0
    internal var screenWidth = 0

    private lateinit var imgCapture: ImageView
    private lateinit var imgInfo: ImageView
    private lateinit var imgTorch: ImageView
    private lateinit var imgBack: ImageView
    private lateinit var txtTopLabel: TextView
    internal lateinit var camOverlay: CameraOverlay
    private lateinit var imgCounterBg: ImageView
    private lateinit var txtCount: TextView
    private lateinit var txtBottomLabel: TextView
    private lateinit var guideTop: Guideline
    private lateinit var guideBottom: Guideline
    private lateinit var rootViewInstruction: CardView
    private lateinit var txtTitleReference: TextView
    private lateinit var imgRefImage1: ImageView
    private lateinit var txtRefImage1Text: TextView
    private lateinit var refImage2Layout: LinearLayout
    private lateinit var imgRefImage2: ImageView
    private lateinit var txtRefImage2Text: TextView
    private lateinit var btnClose: Button

    /**
     * The countdown for the current delayed entry, if any, kept so onStop can stop it.
     */
    private var countdown: PreciseCountdown? = null

    /**
     * Its imageQualityStatus is sent to ImageActivity as EXTRA_STATUS_CHECK.
     */
    internal val cropUtils = CropUtils()

    /**
     * The user's torch choice. captureQueue applies it to entries whose onFlash is false, and
     * gotoImageActivity resets it to false.
     */
    private var torchOn: Boolean = false

    override fun layout(): Int? {
        return R.layout.activity_okay_cam
    }

    override fun onLicenseReceived(): String {
        return license
    }

    /**
     * The capture listener is attached only here, so taps made before the camera has started do
     * nothing.
     */
    override fun onCameraStarted() {
        imgCapture.setOnClickListener(::onCaptureClick)
    }

    /**
     * Reports failure with no image list and closes the screen; capture failures arrive here
     * through onCapturingFailed.
     */
    override fun onError(exception: Exception) {
        OkayCamResultManager.setResult(false, null, exception)
        finish()
    }

    override fun focusEnabled(): Boolean {
        return true
    }

    override fun initialCameraFacing(): Int {
        return CameraSelector.LENS_FACING_BACK
    }

    /**
     * Both extras are required; the !! throws if either is missing, so the screen must be launched
     * through start. Views are looked up only after super.onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        config = intent.getParcelableExtra<OkayCamConfig>("EXTRA_CONFIG")!!
        license = intent.getStringExtra("EXTRA_LICENSE")!!

        val metrics = resources.displayMetrics

        Logger.log("width => ${px(metrics.heightPixels.toFloat())}")

        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels

        super.onCreate(savedInstanceState)

        bindViews()

        camOverlay.screenHeight = screenHeight
        // This lets onDrawingComplete place the labels against the frame once the overlay has
        // drawn.
        camOverlay.drawingListener = this

        imgBack.setOnClickListener(::onBackClick)
        imgTorch.setOnClickListener(::onTorchClick)
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed, before it is started, as the Activity Result API requires.
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::handleActivityResult
        )

    /**
     * Only result code 104 reports success, with the returned list or an empty one if the extra is
     * missing, and finishes. Any other code keeps the screen open for another attempt. In both
     * cases torch button visibility is restored using the same rule as bindViews.
     */
    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == 104) {
            val imgList = result.data?.getStringArrayListExtra("EXTRA_IMG_LIST") ?: emptyList()
            println("imgList: ${imgList.size}")
            OkayCamResultManager.setResult(true, imgList, null)
            finish()
        }

        if (!config.captureConfig.first.onFlash) {
            setTorchVisible(config.torchBtnEnabled)
        } else {
            setTorchVisible(false)
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * The button stays disabled until captureQueue empties the list, so a second tap cannot start
     * another run over the same photos list.
     */
    private fun onCaptureClick(view: View) {
        imgCapture.isEnabled = false
        val queue = config.captureConfig.toList()
        photos = arrayListOf()
        captureQueue(queue)
    }

    /**
     * Only the flag and the current torch state change here. captureQueue reads torchOn for each
     * entry, so the choice also applies to later non-flash shots.
     */
    private fun onTorchClick(view: View) {
        torchOn = !torchOn
        camera?.cameraControl?.enableTorch(torchOn)

        if (torchOn) {
            imgTorch.setImageDrawable(getDrawable(R.drawable.ic_torch_off))
        } else {
            imgTorch.setImageDrawable(getDrawable(R.drawable.ic_torch_on))
        }
    }

    private fun onInstructionCloseClick(view: View) {
        rootViewInstruction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up))
        rootViewInstruction.visibility = View.GONE
    }

    /**
     * Attached to the info icon only when an instruction card is shown.
     */
    private fun onInstructionToggleClick(view: View) {
        if (rootViewInstruction.visibility == View.VISIBLE) {
            rootViewInstruction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up))
            rootViewInstruction.visibility = View.GONE
        } else {
            rootViewInstruction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down))
            rootViewInstruction.visibility = View.VISIBLE
        }
    }

    private fun setCounterBgVisible(isVisible: Boolean) {
        imgCounterBg.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setCountText(value: String) {
        txtCount.text = value
    }

    private fun setTorchVisible(isVisible: Boolean) {
        if (isVisible) {
            imgTorch.visibility = View.VISIBLE
        } else {
            imgTorch.visibility = View.GONE
        }
    }

    /**
     * Posts the change with runOnUiThread, so callers on any thread, such as countdown ticks, can
     * update views; on the UI thread it runs at once.
     */
    private fun setCounterBgVisibleOnUi(isVisible: Boolean) {
        runOnUiThread { setCounterBgVisible(isVisible) }
    }

    private fun setCountTextOnUi(value: String) {
        runOnUiThread { setCountText(value) }
    }

    /**
     * Turns the torch off and resets its icon before leaving. It then passes the paths, button and
     * preview settings to ImageActivity, and the result comes back to handleActivityResult.
     */
    internal fun gotoImageActivity(imgList: ArrayList<String>) {
        torchOn = false
        camera?.cameraControl?.enableTorch(false)
        imgTorch.setImageDrawable(getDrawable(R.drawable.ic_torch_on))

        val intent = Intent(this, ImageActivity::class.java)
        intent.putStringArrayListExtra("EXTRA_IMG_LIST", imgList)
        intent.putExtra("EXTRA_CROPPED", true)
        intent.putExtra("EXTRA_CONFIRM_BTN_CONFIG", config.confirmBtnConfig)
        intent.putExtra("EXTRA_RETAKE_BTN_CONFIG", config.retakeBtnConfig)
        intent.putExtra("EXTRA_PREVIEW_CONFIG", config.preview)
        intent.putExtra("EXTRA_SHOW_PREVIEW_INSTRUCTION", config.showPreviewInstruction)
        intent.putExtra("EXTRA_STATUS_CHECK", cropUtils.imageQualityStatus)
        resultLauncher.launch(intent)
    }

    /**
     * The remaining queue does not continue, because only the success callback calls captureQueue
     * again.
     */
    internal fun onCapturingFailed(e: Exception) {
        Logger.log("Photo capture failed: ${e.message}")
        setCountTextOnUi("")
        setCounterBgVisibleOnUi(false)
        onError(e)
    }

    /**
     * Each call removes the head entry, sets the torch, picks an output file and takes the shot,
     * either at once or after a countdown. The success callback calls captureQueue again with the
     * same list, so shots run strictly one after another. With delays 0 and 3, the first shot
     * fires at once and the second after a countdown starting from 3.
     */
    internal fun captureQueue(configs: LinkedList<OkayCamCaptureConfig>) {
        Logger.log("queue => $configs")
        if (configs.isEmpty()) {
            imgCapture.isEnabled = true
            setCountTextOnUi("")
            setCounterBgVisibleOnUi(false)
            // The job is kept so onStop can cancel processing if the screen is left before it
            // finishes.
            countdownJob = scope.launch(Dispatchers.Main) {
                processCapturedPhotos(this@OkayCamDoc)
            }
            return
        }
        val captureConfig = configs.remove()
        val delay = captureConfig.delay
        var onFlash = captureConfig.onFlash
        var outputLocation: File? = captureConfig.outputPath?.let { File(it) }

        // Without onFlash, the torch follows the user's choice and its button is shown when
        // enabled. With onFlash, the torch is forced on and the button is hidden, so the user
        // cannot turn it off mid-shot.
        if (!onFlash) {
            if (config.torchBtnEnabled)
                setTorchVisible(true)
            onFlash = torchOn
            camera?.cameraControl?.enableTorch(onFlash)
        } else {
            setTorchVisible(false)
            camera?.cameraControl?.enableTorch(onFlash)
        }

        Logger.log("$outputLocation => ${outputLocation?.exists()}")

        // A configured outputPath is used only if it already exists as a regular file. A null
        // path, a directory or a file not yet created all fall back to a generated file.
        if (outputLocation == null || !(outputLocation.isFile && outputLocation.exists())) {
            // generate the file
            outputLocation = FileUtils.generateFile(this)
        }

        photos.add(outputLocation.absolutePath)

        if (delay == 0) {
            capturePhoto(
                outputLocation,
                { onCapturingFailed(it) },
                { captureQueue(configs) }
            )
        } else {
            // A val is needed because the lambda captures it: the var outputLocation would lose
            // its non-null smart cast inside the closure.
            val photoFile: File = outputLocation
            val action = {
                capturePhoto(
                    photoFile,
                    { onCapturingFailed(it) },
                    { captureQueue(configs) }
                )
            }
            // delay is multiplied by 1000 for the first argument. onTick divides timeLeft by 1000
            // and truncates, so 2500 shows "2".
            countdown = object : PreciseCountdown((1000L * delay), 1000) {
                override fun onFinished() {
                    // The counter background stays visible after this until the queue empties or a
                    // failure clears it.
                    setCountTextOnUi("0")
                    action()
                }

                override fun onTick(timeLeft: Long) {
                    setCounterBgVisibleOnUi(true)
                    setCountTextOnUi("${(timeLeft / 1000).toInt()}")
                }
            }.apply {
                start()
            }
        }

    }

    /**
     * Besides binding views, it writes back into config: in full-screen mode it fills frame.size
     * when unset, before configureFrame reads the frame.
     */
    private fun bindViews() {
        Logger.log("config => $config")

        imgCapture = findViewById(R.id.imgCapture)
        imgInfo = findViewById(R.id.info)
        imgTorch = findViewById(R.id.torch)
        imgBack = findViewById(R.id.imgBack)
        txtTopLabel = findViewById(R.id.txtTopLabel)
        camOverlay = findViewById(R.id.camOverlay)
        imgCounterBg = findViewById(R.id.imgCounterBg)
        txtCount = findViewById(R.id.txtCount)
        txtBottomLabel = findViewById(R.id.txtBottomLabel)
        guideTop = findViewById(R.id.guidTop)
        guideBottom = findViewById(R.id.guideBottom)
        rootViewInstruction = findViewById(R.id.rootView_instruction)

        previewSize =
            if (config.fullScreen) PreviewScreenSize.FULL_SCREEN else PreviewScreenSize.THIRD_OF_SCREEN

        if (config.fullScreen) {
            // Width is 80% of the screen, for example 864 on a 1080 px wide screen. Height is
            // screenHeight less dp(250f), and both are rounded when stored.
            val height = screenHeight - dp(250f)
            val width = screenWidth * 0.80

            //prepare for full screen frames config
            if (config.frame.size == null) {
                config.frame.size = Size(width.roundToInt(), height.roundToInt())
            }
        }

        val idType = config.idType

        camOverlay.idType = idType

        // Passport framing moves the guidelines to 10% and 90%; other id types keep the layout's
        // guideline positions.
        if (idType == IdType.PASSPORT) {
            guideTop.changePercentage(0.1f)
            guideBottom.changePercentage(0.9f)
        }

        config.topLabel.let {
            txtTopLabel.text = it.text
            txtTopLabel.textSize = it.size
            txtTopLabel.setTextColor(it.color)
        }

        config.bottomLabel.let {
            txtBottomLabel.text = it.text
            txtBottomLabel.textSize = it.size
            txtBottomLabel.setTextColor(it.color)
        }

        val frame = config.frame
        camOverlay.configureFrame(frame)

        val timer = config.timer

        imgCounterBg.setColorFilter(timer.backgroundColor)
        txtCount.setTextColor(timer.textColor)

        // In full-screen mode configureOverlay receives false, whatever showOverlay says.
        camOverlay.configureOverlay(config.showOverlay && !config.fullScreen)

        imgCapture.setColorFilter(config.captureBtnColor)

        // An initial onFlash entry hides the torch button, matching what captureQueue does when
        // that entry is shot.
        if (!config.captureConfig.first.onFlash) {
            setTorchVisible(config.torchBtnEnabled)
        } else {
            setTorchVisible(false)
        }

        // Instruction views are looked up only in this branch. Otherwise those lateinit fields
        // stay unset and must not be touched.
        if (config.instruction != null && !config.fullScreen) {
            txtTitleReference = rootViewInstruction.findViewById(R.id.txtTitleReference)
            imgRefImage1 = rootViewInstruction.findViewById(R.id.refImage1)
            txtRefImage1Text = rootViewInstruction.findViewById(R.id.txtRefImage1Txt)
            refImage2Layout = rootViewInstruction.findViewById(R.id.refImage2Layout)
            imgRefImage2 = rootViewInstruction.findViewById(R.id.refImage2)
            txtRefImage2Text = rootViewInstruction.findViewById(R.id.txtRefImage2Txt)
            btnClose = rootViewInstruction.findViewById(R.id.btnClose)

            rootViewInstruction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down))
            rootViewInstruction.visibility = View.VISIBLE
            imgInfo.visibility = View.VISIBLE

            config.instruction!!.let {
                it.title.let {
                    txtTitleReference.text = it.text
                    txtTitleReference.textSize = it.size
                    txtTitleReference.setTextColor(it.color)
                }

                it.refImage1.img.let {
                    // img may be a drawable resource id or a String passed to
                    // BitmapUtils.convertToBitmap; any other type leaves the image unchanged.
                    when (it) {
                        is Int -> imgRefImage1.setImageDrawable(
                            ContextCompat.getDrawable(this, it)
                        )
                        is String -> imgRefImage1.setImageBitmap(BitmapUtils.convertToBitmap(it))
                    }
                }

                it.refImage1.title.let {
                    txtRefImage1Text.text = it.text
                    txtRefImage1Text.textSize = it.size
                    txtRefImage1Text.setTextColor(it.color)
                }

                // The close button background is tinted to match the capture button color.
                btnClose.background.setColorFilter(
                    config.captureBtnColor, PorterDuff.Mode.MULTIPLY
                )

                // The second reference image is optional; without it, refImage2Layout keeps its
                // layout visibility.
                if (it.refImage2 != null) {
                    refImage2Layout.visibility = View.VISIBLE

                    it.refImage2!!.img.let {
                        when (it) {
                            is Int -> imgRefImage2.setImageDrawable(
                                ContextCompat.getDrawable(this, it)
                            )
                            is String -> imgRefImage2.setImageBitmap(BitmapUtils.convertToBitmap(it))
                        }
                    }

                    it.refImage2!!.title.let {
                        txtRefImage2Text.text = it.text
                        txtRefImage2Text.textSize = it.size
                        txtRefImage2Text.setTextColor(it.color)
                    }
                }

            }

            btnClose.setOnClickListener(::onInstructionCloseClick)
            imgInfo.setOnClickListener(::onInstructionToggleClick)
        }


    }

    /**
     * Sets the top label's margin to bTop minus its height minus 50, so bTop 400 and height 60
     * give 290. The bottom label's margin is bBottom plus its height plus 50. A label not yet
     * measured has height 0, which leaves only the 50 offset.
     */
    override fun onDrawingComplete() {
        txtTopLabel.updateLayoutParams<RelativeLayout.LayoutParams> {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            topMargin = (camOverlay.bTop - (txtTopLabel.height + 50)).toInt()
        }

        txtBottomLabel.updateLayoutParams<RelativeLayout.LayoutParams> {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            topMargin = (camOverlay.bBottom + (txtBottomLabel.height + 50)).toInt()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stopping here keeps a pending countdown or preview launch from firing after the screen
        // is left; capture is enabled again so the user can start over on return.
        if (countdownJob?.isActive == true) countdownJob?.cancel()
        countdown?.stop()
        imgCapture.isEnabled = true
    }

}
