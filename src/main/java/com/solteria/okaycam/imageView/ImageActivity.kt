/*
 * Shows captured images for review so the caller can accept or retake them. onCreate binds the
 * views and reads image paths, flags and optional button and preview configs from the launching
 * intent. With a preview config, the images go into viewPagerDoc beside a reference image and
 * instruction texts; without one, they go into viewPager. A status message longer than five
 * characters hides the confirm button and appears as a label and a toast. Confirm returns the
 * image list with a result code, while retake and back finish without setting a result.
 */
package com.solteria.okaycam.imageView

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamBtnConfig
import com.solteria.okaycam.config.OkayCamPreviewConfig
import com.solteria.okaycam.utils.makeStatusBarTransparent
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.utils.showToast

/**
 * Suppresses the deprecation warnings from the single-argument getParcelableExtra calls in
 * onCreate.
 */
@Suppress("DEPRECATION")
class ImageActivity : AppCompatActivity() {

	lateinit var fabRepeat: FloatingActionButton
	lateinit var fabSelect: FloatingActionButton
	lateinit var frame: LinearLayout
	lateinit var image: ImageView
	lateinit var imgBack: ImageView
	lateinit var instruction1: TextView
	lateinit var instruction2: TextView
	lateinit var instruction3: TextView
	lateinit var instructionView: LinearLayout
	lateinit var previewLayout: LinearLayout
	lateinit var titlePreview: TextView
	lateinit var txtPreviewRef: TextView
	lateinit var viewPager: ViewPager2
	lateinit var viewPagerDoc: ViewPager2
	lateinit var lblImageQualityStatus: TextView

	/**
	 * Stays null until onCreate reads it; the activity finishes early if the intent carries no
	 * list.
	 */
	private var imageList: ArrayList<String>? = null
	private var showPreviewInstruction: Boolean? = false
	private var cropped: Boolean? = false

	private var statusCheck: String = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_image)

		makeStatusBarTransparent()

		//Bind variables
		fabRepeat = findViewById(R.id.fabRepeat)
		fabSelect = findViewById(R.id.fabSelect)
		frame = findViewById(R.id.frame)
		image = findViewById(R.id.image)
		imgBack = findViewById(R.id.imgBack)
		instruction1 = findViewById(R.id.instruction1)
		instruction2 = findViewById(R.id.instruction2)
		instruction3 = findViewById(R.id.instruction3)
		instructionView = findViewById(R.id.instructionView)
		previewLayout = findViewById(R.id.previewLayout)
		titlePreview = findViewById(R.id.titlePreview)
		txtPreviewRef = findViewById(R.id.txtPreviewRef)
		viewPager = findViewById(R.id.viewPager)
		viewPagerDoc = findViewById(R.id.viewPagerDoc)
		lblImageQualityStatus = findViewById(R.id.lblImageQualityStatus)

		// Only the top and bottom padding follow the system bar insets; the existing left and
		// right padding are kept.
		ViewCompat.setOnApplyWindowInsetsListener(frame) { v, insets ->
			applyWindowInsetsPadding(v, insets)
		}

		imageList = intent?.getStringArrayListExtra(EXTRA_IMG_LIST)
		showPreviewInstruction = intent?.getBooleanExtra(EXTRA_SHOW_PREVIEW_INSTRUCTION, false)
		cropped = intent?.getBooleanExtra(EXTRA_CROPPED, false)
		// A missing extra becomes the four-character string "null", which is too short to pass the
		// status check below.
		statusCheck = intent?.getStringExtra(EXTRA_STATUS_CHECK).toString()

		//Get btn & preview config
		val confirmBtnConfig: OkayCamBtnConfig? =
			intent?.getParcelableExtra(EXTRA_CONFIRM_BTN_CONFIG)
		val retakeBtnConfig: OkayCamBtnConfig? =
			intent?.getParcelableExtra(EXTRA_RETAKE_BTN_CONFIG)
		val previewConfig: OkayCamPreviewConfig? =
			intent?.getParcelableExtra(EXTRA_PREVIEW_CONFIG)

		if (confirmBtnConfig != null) {
			fabSelect.backgroundTintList = ColorStateList.valueOf(confirmBtnConfig.backgroundColor)
			fabSelect.setColorFilter(confirmBtnConfig.contentColor)
		}

		if (retakeBtnConfig != null) {
			fabRepeat.backgroundTintList = ColorStateList.valueOf(retakeBtnConfig.backgroundColor)
			fabRepeat.setColorFilter(retakeBtnConfig.contentColor)
		}

		// Runs after the buttons are tinted but before any pager is built, so the imageList!!
		// calls below never see null.
		if (imageList == null) {
			showToast("Images not found")
			finish()
			return
		}

		// Shows the preview layout with the document pager and instructions instead of the plain
		// pager.
		if (previewConfig != null) {
			txtPreviewRef.visibility = View.GONE
			previewLayout.visibility = View.VISIBLE
			instructionView.visibility = View.VISIBLE

			titlePreview.text = previewConfig.title.text
			titlePreview.setTextColor(previewConfig.title.color)
			titlePreview.textSize = previewConfig.title.size

			titlePreview.movementMethod = ScrollingMovementMethod()

			// Each instruction is filled only when its config is present, so an absent one keeps
			// its layout text.
			if (previewConfig.instruction1 != null) {

				instruction1.text = previewConfig.instruction1?.text
				instruction1.setTextColor(previewConfig.instruction1!!.color)
				instruction1.textSize = previewConfig.instruction1!!.size

				instruction1.movementMethod = ScrollingMovementMethod()

			}

			if (previewConfig.instruction2 != null) {

				instruction2.text = previewConfig.instruction2?.text
				instruction2.setTextColor(previewConfig.instruction2!!.color)
				instruction2.textSize = previewConfig.instruction2!!.size

				instruction2.movementMethod = ScrollingMovementMethod()

			}

			if (previewConfig.instruction3 != null) {

				instruction3.text = previewConfig.instruction3?.text
				instruction3.setTextColor(previewConfig.instruction3!!.color)
				instruction3.textSize = previewConfig.instruction3!!.size

				instruction3.movementMethod = ScrollingMovementMethod()

			}

			frame.backgroundTintList = ColorStateList.valueOf(previewConfig.backgroundColor)

			viewPagerDoc.setBackgroundResource(R.drawable.border)
			// A null cropped flag is passed to the adapter as false.
			viewPagerDoc.adapter = ImagePagerAdapter(this, imageList!!, cropped ?: false)

			image.setBackgroundResource(R.drawable.border)
			// refImage may be a drawable resource id or a string that BitmapUtils turns into a
			// bitmap; any other value leaves the reference image unset.
			when (previewConfig.refImage) {
				is Int -> {
					image.setImageDrawable(
						ContextCompat.getDrawable(
							this,
							previewConfig.refImage as Int
						)
					)
				}
				is String -> {
					val srcBitmap: Bitmap = BitmapUtils
						.convertToBitmap(previewConfig.refImage as String)
					image.setImageBitmap(srcBitmap)
				}
			}
		} else {
			viewPager.adapter = ImagePagerAdapter(this, imageList!!, cropped ?: false)
		}

		// Integer division means the list needs at least four images: 4 or 5 give 2 and pass,
		// while 3 gives 1 and fails.
		if ((imageList?.size ?: 0) / 2 > 1) {
			if (showPreviewInstruction!!) {
				val instructionDialog = InstructionDialog.newInstance()
				instructionDialog.show(supportFragmentManager, "DIALOG")

				// Shows the reference text again, even though the preview branch hid it.
				txtPreviewRef.visibility = View.VISIBLE
			}
		}

		// A non-empty message with more than five characters blocks confirmation, so the user can
		// only retake or go back.
		if (statusCheck != "" && statusCheck.length > 5)
		{
			fabSelect.hide()
			lblImageQualityStatus.text = statusCheck
			lblImageQualityStatus.visibility = View.VISIBLE

			Toast.makeText(
				this,
				statusCheck,
				Toast.LENGTH_SHORT
			).show()
		}

		fabSelect.setOnClickListener {
			onConfirmClick(it)
		}

		fabRepeat.setOnClickListener {
			onRetakeClick(it)
		}

		imgBack.setOnClickListener {
			onBackClick(it)
		}
	}

	// Pads the view so its content stays clear of the system bars
	private fun applyWindowInsetsPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
		view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
		return insets
	}

	/**
	 * Hands the same path list back under EXTRA_IMG_LIST so the caller reads it with the key it
	 * used to send it.
	 */
	private fun onConfirmClick(v: View) {
		val intent = Intent()
		if (imageList != null) {
			intent.putStringArrayListExtra(EXTRA_IMG_LIST, imageList as ArrayList<String>)
		}
		// 104 when two or more images were taken, 103 otherwise
		setResult(if (imageList!!.size >= 2) 104 else 103, intent)
		finish()
	}

	private fun onRetakeClick(v: View) {
		// Finishes without calling setResult, so the caller gets the default cancelled result and
		// no image list.
		finish()
	}

	private fun onBackClick(v: View) {
		finish()
	}

	/**
	 * Intent extra keys that the launching code must use; EXTRA_IMG_LIST is also the key of the
	 * returned list.
	 */
	companion object {
		//Intent ID
		const val EXTRA_IMG_LIST = "EXTRA_IMG_LIST"
		const val EXTRA_CROPPED = "EXTRA_CROPPED"
		const val EXTRA_CONFIRM_BTN_CONFIG = "EXTRA_CONFIRM_BTN_CONFIG"
		const val EXTRA_RETAKE_BTN_CONFIG = "EXTRA_RETAKE_BTN_CONFIG"
		const val EXTRA_PREVIEW_CONFIG = "EXTRA_PREVIEW_CONFIG"
		const val EXTRA_SHOW_PREVIEW_INSTRUCTION = "EXTRA_SHOW_PREVIEW_INSTRUCTION"
		const val EXTRA_STATUS_CHECK = "EXTRA_STATUS_CHECK"
	}
}
