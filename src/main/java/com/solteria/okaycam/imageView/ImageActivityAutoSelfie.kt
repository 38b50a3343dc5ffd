/*
 * Previews the first captured selfie from a path list passed in the intent and lets the user
 * accept or discard it. onCreate binds the views, reads the list, fades the image in and then
 * wires up the buttons. The view fields are lateinit and must be bound before bindClickListeners
 * runs. Close and retake both finish with RESULT_CANCELED, while confirm returns the whole list
 * with RESULT_OK, not only the previewed path.
 */
package com.solteria.okaycam.imageView

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.imageview.ShapeableImageView
import com.solteria.okaycam.R
import com.solteria.okaycam.misc.Utilities

class ImageActivityAutoSelfie : AppCompatActivity() {

    companion object {
        const val EXTRA_IMG_LIST = "EXTRA_IMG_LIST"
    }

    lateinit var previewImage: ShapeableImageView
    lateinit var confirmButton: Button
    lateinit var retakeButton: Button
    lateinit var closeButton: ImageButton

    /**
     * Non-null from the start, so confirm always has a list to put in its result.
     */
    var imageList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_selfie)

        // 🔹 Bind views
        previewImage = findViewById(R.id.imgPreview)
        confirmButton = findViewById(R.id.btnConfirm)
        retakeButton = findViewById(R.id.btnRetake)
        closeButton = findViewById(R.id.btnClose)

        Utilities.applyWindowInsets(this)

        // Get captured image list from the intent
        imageList = intent.getStringArrayListExtra(EXTRA_IMG_LIST) ?: arrayListOf()

        // An empty list leaves the preview blank, but the buttons are still bound, so confirming
        // returns an empty list.
        if (imageList.isNotEmpty()) {
            val path = imageList[0]
            try {
                val uri = Uri.parse(path)
                // Alpha is set to zero before loading so the animation fades the image in from
                // invisible over 300 ms.
                previewImage.alpha = 0f
                previewImage.setImageURI(uri)
                previewImage.animate().alpha(1f).setDuration(300).start()
            } catch (e: Exception) {
                // A failure while parsing or loading is only logged, and the buttons are still
                // bound afterwards.
                e.printStackTrace()
            }
        }
        bindClickListeners()
    }

    fun bindClickListeners() {
        // Close button → cancel and finish
        closeButton.setOnClickListener {
            closeSelfie(this, it)
        }

        // Retake button → Same behavior
        retakeButton.setOnClickListener {
            retakeSelfie(this, it)
        }

        // Confirm → Return the image list
        confirmButton.setOnClickListener {
            confirmSelfie(this, it)
        }
    }

    private fun closeSelfie(activity: ImageActivityAutoSelfie, view: View) {
        activity.setResult(RESULT_CANCELED)
        activity.finish()
    }

    private fun retakeSelfie(activity: ImageActivityAutoSelfie, view: View) {
        // Gives the same result as closing, so the caller cannot tell a retake from a close by the
        // result code.
        activity.setResult(RESULT_CANCELED)
        activity.finish()
    }

    private fun confirmSelfie(activity: ImageActivityAutoSelfie, view: View) {
        val intent = Intent().apply {
            putStringArrayListExtra(EXTRA_IMG_LIST, activity.imageList)
        }
        activity.setResult(RESULT_OK, intent)
        activity.finish()
    }
}
