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
import com.solteria.okaycam.config.OkayCamAutoCaptureMode
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.help.HelpActivity

class ImageActivityAuto : AppCompatActivity() {

    lateinit var mConfig: OkayCamConfig

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_test)

        val imgFront = findViewById<ShapeableImageView>(R.id.imgFrontIcon)
        val imgFrontFlash = findViewById<ShapeableImageView>(R.id.imgFrontFlashIcon)
        val imgBack = findViewById<ShapeableImageView>(R.id.imgBackIcon)
        val llResultFront = findViewById<FrameLayout>(R.id.viewFront)
        val llResultBack = findViewById<FrameLayout>(R.id.viewBack)
        val llResultFrontFlash = findViewById<FrameLayout>(R.id.viewFrontFlash)
        val btnConfirm = findViewById<Button>(R.id.btnConfirmContinue)
        val btnRetakeAll = findViewById<Button>(R.id.btnRetakeAll)

        val helpBtn = findViewById<ImageButton>(R.id.help)
        helpBtn.setOnClickListener {

            val i = Intent(this, HelpActivity::class.java)
            startActivity(i)
        }

        // A config extra is required; the non-null assertion throws here if the caller omitted it.
        mConfig = intent.getParcelableExtra(EXTRA_CONFIG)!!

        // A missing path list is treated as an empty list.
        val images = intent.getStringArrayListExtra(EXTRA_IMG_LIST) ?: ArrayList()

        // for 1 ID config
        when {
            (images.size <= 2) -> {

                // Two or fewer paths: only the front panel stays, showing the path at index 0.
                llResultBack.visibility = View.GONE
                llResultFrontFlash.visibility = View.GONE
                imgFront.setImageURI(Uri.parse(images[0]))
            }
            // for id front flash or front/back config
            (images.size <= 4) -> {

                // Three or four paths: index 1 goes to the flash panel or the back panel,
                // depending on the capture mode.
                imgFront.setImageURI(Uri.parse(images[0]))

                if (mConfig.mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) {

                    llResultBack.visibility = View.GONE
                    imgFrontFlash.setImageURI(Uri.parse(images[1]))
                } else if (mConfig.mode == OkayCamAutoCaptureMode.FRONT_BACK) {

                    llResultFrontFlash.visibility = View.GONE
                    imgBack.setImageURI(Uri.parse(images[1]))
                }
            }
            (images.size <= 6) -> {

                // Five or six paths: front, flash and back come from indices 0, 1 and 2.
                imgFront.setImageURI(Uri.parse(images[0]))
                imgFrontFlash.setImageURI(Uri.parse(images[1]))
                imgBack.setImageURI(Uri.parse(images[2]))
            }
        }

        btnRetakeAll.setOnClickListener {

            // Retake returns RESULT_CANCELED with no data intent.
            setResult(RESULT_CANCELED)
            finish()
        }

        btnConfirm.setOnClickListener {

            val intent = Intent()
            // The confirmed result carries the same path list back under the same key it arrived
            // with.
            intent.putStringArrayListExtra(EXTRA_IMG_LIST, images)

            // The result code tells the two cases apart: 104 for two or more paths, 103 for fewer.
            if (images.size >= 2) {

                setResult(104, intent)
            } else {

                setResult(103, intent)
            }

            finish()
        }
    }

    companion object {

        /**
         * These keys are shared by the launching intent and the result intent.
         */
        const val EXTRA_IMG_LIST = "EXTRA_IMG_LIST"
        const val EXTRA_CONFIG = "EXTRA_CONFIG"
    }
}
