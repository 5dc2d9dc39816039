package com.tortenex.phone

import android.util.Size
import kotlin.comparisons.compareValues

/** Orders sizes by area, largest first. */
class SizeAreaDescending : Comparator<Size> {
    /**
     * Long product avoids Int overflow; comparing b to a gives descending order.
     */
    override fun compare(a: Size, b: Size): Int =
        compareValues(b.width.toLong() * b.height, a.width.toLong() * a.height)
}
