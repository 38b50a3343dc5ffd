/*
 * Runs a selfie capture screen that checks a two-part license, launches the face capture flow and
 * turns its outcome into one callback result. start stores the listener in OkaySelfieResultManager
 * and opens the activity with the license extra. onCreate splits that extra on ":", checks the
 * first part against the app's package name through LibChecker, sets the second part as the
 * detector license and launches the flow. The registered launcher passes the outcome to
 * handleResult, which saves the selfie and payload to files and reports JSON, while scheduleFinish
 * closes the screen.
 */
package com.solteria.okaycam.selfie

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.solteria.okaycam.R
import com.solteria.okaycam.security.LibChecker
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.utils.ImageConverter
import net.idrnd.android.idlive.face.detection.local.FaceDetectorOptions
import net.idrnd.android.idlive.face.iad.camera.controller.IadOptions
import net.idrnd.face.iad.capture.License
import net.idrnd.face.iad.capture.LicenseException
import net.idrnd.face.iad.capture.LicenseType
import net.idrnd.face.iad.capture.activity.FaceIadActivityContract
import net.idrnd.face.iad.capture.activity.FaceIadActivityOptions
import net.idrnd.face.iad.capture.activity.FaceIadActivityResult
import net.idrnd.face.iad.capture.activity.UseCaseActivityResultStatus
import org.json.JSONObject

class OkaySelfiePlus : AppCompatActivity() {

    /**
     * Assigned by registerFaceIadLauncher in onCreate only when the key check passes, and launch
     * is called only after that assignment.
     */
    private lateinit var faceIadLauncher: ActivityResultLauncher<FaceIadActivityOptions>

    /**
     * Set from the two halves of the license extra, so reading either before onCreate splits a
     * well-formed license throws UninitializedPropertyAccessException.
     */
    private lateinit var okayCamLicense: String
    private lateinit var iadLicense: String

    companion object {
        @JvmStatic
        fun start(
            activity: Activity,
            license: String,
            resultListener: ((success: Boolean, images: String?, exception: Exception?) -> Unit)? = null
        ) {
            // The listener is stored globally before the activity starts, so results reported from
            // onCreate or handleResult can reach it, and a later start replaces it.
            OkaySelfieResultManager.onResult = resultListener

            val intent = Intent(activity, OkaySelfiePlus::class.java).apply {
                putExtra("EXTRA_LICENSE", license)
            }
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_okay_selfie_plus)

        // Null when the activity was opened without this extra; that case falls through to the
        // final scheduleFinish without reporting any result.
        val license = intent.getStringExtra("EXTRA_LICENSE")

        if (license != null) {
            // separate license by :
            val licenses = license.split(":")
            // For example, "abc:def" gives two parts and is accepted, while "abc" gives one part
            // and "a:b:c" gives three, and both are rejected.
            if (licenses.size != 2) {
                OkaySelfieResultManager.setResult(false, null, Exception("Invalid license format"))
                scheduleFinish()
            } else {
                okayCamLicense = licenses[0]
                iadLicense = licenses[1]

                // Validate license
                // match license with current package name
                if (!TextUtils.isEmpty(okayCamLicense) && LibChecker.isValidKey(
                        "YOUR_LICENSE_SECRET",
                        okayCamLicense,
                        application.packageName
                    )
                ) {
                    // Registration happens in onCreate because AndroidX requires it before the
                    // activity reaches STARTED, and repeating it on recreation lets a running flow
                    // deliver its result here.
                    registerFaceIadLauncher()

                    try {

                        // set license first
                        License.setLicense(iadLicense, LicenseType.FaceDetector)

                        // iad options
                        val iadOptions = IadOptions.createIadOptions(IadOptions.PayloadSize.Normal)

                        // face detect options
                        val faceDetectOptions = FaceDetectorOptions.createFaceDetectorOptions(true)

                        // launch, unless a recreated screen finds its flow already running; the
                        // registration above then delivers that flow's result
                        if (savedInstanceState == null) {
                            faceIadLauncher.launch(FaceIadActivityOptions(iadOptions, faceDetectOptions))
                        }
                    } catch (e: LicenseException) {
                        // The LicenseException is rewrapped as a plain Exception that keeps only
                        // its message.
                        OkaySelfieResultManager.setResult(false, null, Exception(e.message))
                        scheduleFinish()
                    } catch (e: Exception) {
                        OkaySelfieResultManager.setResult(false, null, e)
                        scheduleFinish()
                    }
                    // Returning skips the trailing scheduleFinish, so the screen stays open while
                    // the capture flow runs.
                    return
                } else {
                    OkaySelfieResultManager.setResult(false, null, Exception("Invalid license key"))
                    scheduleFinish()
                }
            }
        }
        // Reached when the extra is missing, the format is wrong or the key is rejected.
        scheduleFinish()
    }

    fun scheduleFinish() {
        // Posting defers finishing to a later turn of the main loop instead of finishing inside
        // onCreate or the result callback.
        Handler(Looper.getMainLooper()).post {
            finishActivity(this)
        }
    }

    fun registerFaceIadLauncher() {
        faceIadLauncher =
            registerForActivityResult(FaceIadActivityContract()) { result ->
                handleResult(this, result)
            }
    }
}

/**
 * Only the Ok status writes files; Canceled and Error report a failure and close the screen.
 */
private fun handleResult(plus: OkaySelfiePlus, result: FaceIadActivityResult) {
    when (result.status) {
        UseCaseActivityResultStatus.Ok -> {
            try {
                // check selfie and payload are not null
                val selfie = result.capturedData?.selfie
                    ?: throw IllegalStateException("Selfie is null")
                val bundle = result.payload?.content
                    ?: throw IllegalStateException("Payload is null")

                val imageFile = FileUtils.generateFile(plus)
                // With selfie = false, the second generated file holds the raw payload bytes
                // rather than the image.
                val payloadFile = FileUtils.generateFile(plus, selfie = false)

                val convertedBitmap = ImageConverter.convertIdrndImageToBitmap(selfie)
                BitmapUtils.saveBitmap(convertedBitmap, imageFile.absolutePath, 0.5f)
                payloadFile.writeBytes(bundle)

                val jsonObject = JSONObject()
                jsonObject.put("selfie", imageFile.absolutePath)
                // NO_WRAP keeps the Base64 text on one line, so the JSON carries the payload
                // inline and the selfie only by its file path.
                jsonObject.put("bundle", Base64.encodeToString(bundle, Base64.NO_WRAP))

                val jsonString = jsonObject.toString()

                OkaySelfieResultManager.setResult(true, jsonString, null)

            } catch (e: Exception) {
                // A failure in converting, saving or writing is reported as the exception itself,
                // with no JSON.
                OkaySelfieResultManager.setResult(false, null, e)
            } finally {
                // Because finish is scheduled in finally, the screen closes after both success and
                // failure.
                plus.scheduleFinish()
            }
        }

        UseCaseActivityResultStatus.Canceled -> {
            OkaySelfieResultManager.setResult(false, null, Exception("User cancelled"))
            plus.scheduleFinish()
        }

        UseCaseActivityResultStatus.Error -> {
            Log.e(
                "OkaySelfiePlus",
                "OkaySelfiePlus error: ${result.error}"
            )
            // The reported message is the string form of result.error, the same text logged above.
            OkaySelfieResultManager.setResult(false, null, Exception("${result.error}"))
            plus.scheduleFinish()
        }

    }
}

private fun finishActivity(plus: OkaySelfiePlus) {
    // This check turns a second posted finish into a no-op, for example when a failure branch and
    // the trailing call in onCreate both schedule one.
    if (!plus.isFinishing && !plus.isDestroyed) {
        plus.finish()
    }
}
