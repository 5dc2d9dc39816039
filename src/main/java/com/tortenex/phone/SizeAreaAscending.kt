package com.tortenex.phone

import android.util.Size
import kotlin.comparisons.compareValues

/** Orders sizes by area, smallest first. */
class SizeAreaAscending : Comparator<Size> {
    /**
     * Long product avoids Int overflow on large width times height.
     */
    override fun compare(a: Size, b: Size): Int =
        compareValues(a.width.toLong() * a.height, b.width.toLong() * b.height)
}
