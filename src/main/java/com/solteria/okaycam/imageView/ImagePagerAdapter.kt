/*
 * Pages through a list of image paths in a ViewPager2, creating one ImageViewFragment per page
 * that receives the path at the page index, the inverse of isCropped, and two flags that decide
 * which arrows it shows.
 */
package com.solteria.okaycam.imageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ImagePagerAdapter(
    activity: AppCompatActivity,
    private val imgList: List<String>,
    private val isCropped: Boolean,
    private var isMore: Boolean = false,
    private var isLastPic: Boolean = false
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        // For example, 6 paths give 3 pages, 1 path gives 1 page and none gives none.
        return if (imgList.size > 1) imgList.size / 2 else imgList.size
    }

    override fun createFragment(position: Int): Fragment {
        var quotient: Int = imgList.size / 2
        isMore = false
        // With 6 paths quotient is 3, so isMore is set and page 2 is the last; fewer than 4 paths
        // leave isMore false, which hides both arrows.
        if (quotient > 1) isMore = true
        isLastPic = position == quotient - 1
        return ImageViewFragment.newInstance(
            imgList[position],
            !isCropped,
            isMore,
            isLastPic
        )
    }
}
