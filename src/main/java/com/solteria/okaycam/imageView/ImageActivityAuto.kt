/*
 * Shows a review screen for images captured in auto mode. The image paths arrive as a string-list
 * extra, together with an optional OkayCamAutoCaptureConfig. onCreate decides which of the front,
 * front-flash and back frames to show from the list size and, for three or four paths, from the
 * config's mode, then loads the URIs into them. Retake finishes the activity cancelled, and
 * confirm returns the list unchanged with a numeric result code that depends on how many paths
 * there are. The help button opens HelpActivity without finishing this screen.
 */
package com.solteria.okaycam.imageView

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.imageview.ShapeableImageView
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoCaptureConfig
import com.solteria.okaycam.config.OkayCamAutoCaptureMode
import com.solteria.okaycam.help.HelpActivity
import com.solteria.okaycam.misc.Utilities

class ImageActivityAuto : AppCompatActivity() {

    companion object {
        /**
         * Key for the image path list, read from the launching intent and written back under the
         * same key on confirm.
         */
        const val EXTRA_IMG_LIST = "EXTRA_IMG_LIST"
        const val EXTRA_CONFIG = "EXTRA_CONFIG"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_test)

        val imageFront = findViewById<ShapeableImageView>(R.id.imgFrontIcon)
        val imageFrontFlash = findViewById<ShapeableImageView>(R.id.imgFrontFlashIcon)
        val imageBack = findViewById<ShapeableImageView>(R.id.imgBackIcon)

        val frontLayout = findViewById<FrameLayout>(R.id.viewFront)
        val backLayout = findViewById<FrameLayout>(R.id.viewBack)
        val frontFlashLayout = findViewById<FrameLayout>(R.id.viewFrontFlash)

        val btnConfirm = findViewById<Button>(R.id.btnConfirmContinue)
        val btnRetake = findViewById<Button>(R.id.btnRetakeAll)

        Utilities.applyWindowInsets(this)

        findViewById<ImageButton>(R.id.help).setOnClickListener {
            openHelp(this, it)
        }

        // May be null, in which case the mode switch for three or four paths matches neither mode
        // and only the front image is loaded.
        val config =
            intent.getParcelableExtra<OkayCamAutoCaptureConfig>(EXTRA_CONFIG)
        val imgList = intent.getStringArrayListExtra(EXTRA_IMG_LIST) ?: arrayListOf()

        imgList.apply {
            when {
                // No paths: every frame stays without an image.
                isEmpty() -> {}
                size == 1 -> {
                    backLayout.visibility = View.GONE
                    frontFlashLayout.visibility = View.GONE
                    imageFront.setImageURI(Uri.parse(imgList[0]))
                }
                // Handled exactly like a single path, so a second path is never displayed here.
                size <= 2 -> {
                    backLayout.visibility = View.GONE
                    frontFlashLayout.visibility = View.GONE
                    imageFront.setImageURI(Uri.parse(imgList[0]))
                }
                // With three or four paths, index 1 goes to the flash frame or the back frame
                // depending on mode. For example, three paths in FRONT_BACK mode show [0] as front
                // and [1] as back, hide the flash frame, and leave [2] unshown.
                size <= 4 -> {
                    imageFront.setImageURI(Uri.parse(imgList[0]))
                    when (config?.mode) {
                        OkayCamAutoCaptureMode.FRONT_WITH_FLASH -> {
                            backLayout.visibility = View.GONE
                            imageFrontFlash.setImageURI(Uri.parse(imgList[1]))
                        }
                        OkayCamAutoCaptureMode.FRONT_BACK -> {
                            frontFlashLayout.visibility = View.GONE
                            imageBack.setImageURI(Uri.parse(imgList[1]))
                        }
                        else -> {}
                    }
                }
                // Five or six paths fill all three frames in the order front, flash, back. Larger
                // lists match no branch and leave every frame without an image.
                size <= 6 -> {
                    imageFront.setImageURI(Uri.parse(imgList[0]))
                    imageFrontFlash.setImageURI(Uri.parse(imgList[1]))
                    imageBack.setImageURI(Uri.parse(imgList[2]))
                }
            }
        }

        btnRetake.setOnClickListener {
            cancelCapture(this, it)
        }

        btnConfirm.setOnClickListener {
            confirmImages(imgList, this, it)
        }
    }

    private fun openHelp(activity: ImageActivityAuto, view: View) {
        activity.startActivity(
            Intent(
                activity,
                HelpActivity::class.java
            )
        )
    }

    private fun cancelCapture(activity: ImageActivityAuto, view: View) {
        activity.setResult(RESULT_CANCELED)
        activity.finish()
    }

    /**
     * Returns the list exactly as it was received, so the caller gets back the same paths in the
     * same order.
     */
    private fun confirmImages(
        imageList: ArrayList<String>,
        activity: ImageActivityAuto,
        view: View
    ) {
        val size = imageList.size
        val intent = Intent().apply {
            putStringArrayListExtra(EXTRA_IMG_LIST, imageList)
        }
        // Two or more paths give result code 104, and fewer give 103; a front-and-back pair, for
        // example, yields 104. Neither code is RESULT_OK, so the caller has to test for these
        // values explicitly.
        val status = if (size >= 2) 104 else 103
        activity.setResult(status, intent)
        activity.finish()
    }
}
