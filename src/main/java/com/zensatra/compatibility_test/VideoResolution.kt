/*
 * Fixed recording resolutions, each with a matching Size.
 */
package com.zensatra.compatibility_test

import android.util.Size

enum class VideoResolution(val width: Int, val height: Int) {
    RES_4K(3840, 2160),
    RES_1080P(1920, 1080),
    RES_720P(1280, 720),
    RES_480P(720, 480);

    val size: Size = Size(width, height)
}
