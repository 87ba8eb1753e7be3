@file:JvmName("VideoUtilsKt")

package com.zensatra.compatibility_test

import android.util.Size

/**
 * Pixel count as Int, e.g. 1920x1080 gives 2,073,600. Very large sizes overflow.
 */
val Size.area: Int
    get() = width * height
