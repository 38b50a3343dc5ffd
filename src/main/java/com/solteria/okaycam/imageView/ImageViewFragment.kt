/*
 * Shows one image that Glide loads from a path passed in the fragment arguments, with forward and
 * back arrow icons toggled by two boolean arguments. newInstance packs the path and flags into a
 * Bundle, and onViewCreated reads them back after onCreateView has inflated the layout, so the
 * arguments must be set before the view is created.
 */
package com.solteria.okaycam.imageView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.solteria.okaycam.R

class ImageViewFragment : Fragment() {

    lateinit var imgView: ImageView
    private var isMore = false
    private var isLastPic = true

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.frag_img_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val imgBack = view.findViewById<ImageView>(R.id.imgBack)
        val imgFwd = view.findViewById<ImageView>(R.id.imgForward)
        // imgView is lateinit and is assigned only here, so reading it before onViewCreated
        // throws.
        imgView = view.findViewById(R.id.imgView)

        if (arguments != null) {

            // A missing path skips loading and leaves the image view as inflated.
            requireArguments().getString(EXTRA_PATH)?.let { path ->
                Glide.with(this)
                        .load(path)
                        .into(imgView)
            }

            isMore = requireArguments().getBoolean(EXTRA_MORE)

            isLastPic = requireArguments().getBoolean(EXTRA_LAST_PIC)

            // The forward arrow shows on any page but the last and the back arrow only on the
            // last, while both stay hidden when isMore is false.
            if (isMore && !isLastPic) imgFwd?.visibility = View.VISIBLE
            else imgFwd?.visibility = View.GONE
            if (isMore && isLastPic) imgBack?.visibility = View.VISIBLE
            else imgBack?.visibility = View.GONE
        }
    }

    companion object {
        const val EXTRA_PATH = "EXTRA_PATH"
        const val EXTRA_FULL_SCREEN = "EXTRA_FULL_SCREEN"
        const val EXTRA_MORE = "EXTRA_MORE"
        const val EXTRA_LAST_PIC = "EXTRA_LAST_PIC"

        fun newInstance(path: String, fullScreenImage: Boolean,isMore: Boolean, isLastPic: Boolean) = ImageViewFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_PATH, path)
                putBoolean(EXTRA_FULL_SCREEN, fullScreenImage)
                putBoolean(EXTRA_MORE, isMore )
                putBoolean(EXTRA_LAST_PIC, isLastPic )
            }
        }
    }

}
