package com.solteria.okaycam

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.solteria.okaycam.misc.Utilities
import com.solteria.okaycam.security.LibChecker
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.NewExifUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Camera screen on CameraX for the manual document and selfie captures. The license from
 * onLicenseReceived is checked first; a refusal goes to onError and the camera never opens.
 * Otherwise the camera starts facing initialCameraFacing(), and onCameraStarted follows.
 */
abstract class BaseCameraActivity : AppCompatActivity() {

    enum class PreviewScreenSize { FULL_SCREEN, HALF_SCREEN, THIRD_OF_SCREEN }

    /** Read when the camera binds: the preview takes the whole, half or a third of the height. */
    var previewSize = PreviewScreenSize.FULL_SCREEN

    var camera: Camera? = null

    /** CameraSelector lens facing: 0 front, 1 back. */
    var cameraFacing = CameraSelector.LENS_FACING_BACK

    /** Degrees the saved photo is turned by, kept up to date by CameraOrientationListener. */
    var rotation = 0

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private lateinit var previewView: PreviewView
    private lateinit var orientationListener: CameraOrientationListener

    abstract fun layout(): Int?

    abstract fun onLicenseReceived(): String

    abstract fun onCameraStarted()

    abstract fun onError(exception: Exception)

    abstract fun focusEnabled(): Boolean

    abstract fun initialCameraFacing(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout()?.let { setContentView(it) }
        previewView = findViewById(R.id.camera_preview)
        orientationListener = CameraOrientationListener(this)

        val license = onLicenseReceived()
        if (TextUtils.isEmpty(license) ||
            !LibChecker.isValidKey("YOUR_LICENSE_SECRET", license, application.packageName)
        ) {
            onError(Exception("Invalid license key"))
            return
        }
        cameraFacing = initialCameraFacing()
        if (Utilities.checkAndRequestPermission(this, 100)) startCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            onError(SecurityException("Camera permission denied"))
        }
    }

    override fun onResume() {
        super.onResume()
        orientationListener.enable()
    }

    override fun onPause() {
        super.onPause()
        orientationListener.disable()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                cameraProvider = future.get()
                bindCamera()
                onCameraStarted()
            } catch (e: Exception) {
                onError(e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        val screenHeight = resources.displayMetrics.heightPixels
        previewView.layoutParams.height = when (previewSize) {
            PreviewScreenSize.FULL_SCREEN -> ViewGroup.LayoutParams.MATCH_PARENT
            PreviewScreenSize.HALF_SCREEN -> screenHeight / 2
            PreviewScreenSize.THIRD_OF_SCREEN -> screenHeight / 3
        }
        previewView.requestLayout()

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        val selector = CameraSelector.Builder().requireLensFacing(cameraFacing).build()
        provider.unbindAll()
        camera = provider.bindToLifecycle(this, selector, preview, imageCapture)

        if (focusEnabled()) {
            // Tap to focus and meter on the touched point.
            previewView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                    camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                }
                true
            }
        }
    }

    /** Rebinds the camera to the other lens; 0 is front, 1 is back. */
    fun switchCamera(facing: Int) {
        cameraFacing = facing
        try {
            bindCamera()
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Takes a photo into file; once saved it goes through processFile, and then onSuccess runs.
     * Any failure goes to onError.
     */
    fun capturePhoto(file: File, onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        val capture = imageCapture ?: return onError(IllegalStateException("Camera is not started"))
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            PhotoSaveCallback(onError) { processFile(file, onError, onSuccess) }
        )
    }

    /**
     * Turns the saved photo by the device rotation off the main thread, then calls onSuccess on
     * it; an upright photo is left as saved.
     */
    fun processFile(file: File, onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        val degrees = rotation
        lifecycleScope.launch {
            try {
                if (degrees != 0) withContext(Dispatchers.IO) {
                    val bitmap = BitmapUtils.convertToBitmap(file.absolutePath)
                    BitmapUtils.saveBitmap(NewExifUtils.rotate(bitmap, degrees.toFloat()), file.absolutePath, 1f)
                }
                onSuccess()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /** Shows or hides the progress overlay with its text. */
    fun showProgress(text: String = "", show: Boolean) {
        findViewById<TextView>(R.id.txtProgress).text = text
        findViewById<View>(R.id.progress_overlay).visibility = if (show) View.VISIBLE else View.GONE
    }
}
