/*
 * Describes one camera's capabilities as read from its camera2 characteristics. It covers hardware
 * level, facing, output sizes per format, frame-rate ranges, stabilization modes, and the ranges
 * for manual focus, ISO, exposure and white balance. The lazyKey helper bundles a characteristics
 * key, a fallback value and a conversion into a LazyKeyProp.
 */
package com.zensatra.compatibility_test

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size

interface CameraProperties {

    val id: String

    val orientation: Int

    val sensorActiveArraySize: Rect

    val deviceHwLevel: Int
    val deviceHwText: String

    val isManualModeSupported: Boolean
    val isLegazyHw: Boolean
    val isLimitedHw: Boolean
    val isFullHw: Boolean
    val isLevel3Hw: Boolean

    val isFrontal: Boolean
    val isRear: Boolean

    val yuvSizes: Array<Size>
    val jpegSizes: Array<Size>
    val dngSizes: Array<Size>

    val resolutionAndFrameRateMap: Map<Size, Range<Int>>
    val hfrResolutionAndFrameRateMap: Map<Size, Range<Int>>

    val videoStabilizationModes: IntArray
    val videoStabilizationSupported: Boolean

    val supportedFpsRanges: Array<Range<Int>>

    val fastMotionResolution: Size
    val fastMotionFactors: List<Int>

    val isAfRegionSupported: Boolean
    val isAeRegionSupported: Boolean

    val isCompensationSupported: Boolean
    val aeCompensationRange: Range<Int>

    val isIsoSupported: Boolean
    val isoRange: Range<Int>

    val isExposureTimeSupported: Boolean
    val exposureTimeRange: Range<Long>

    val isWhiteBalanceSupported: Boolean
    val maxWhiteBalanceValue: Int

    val isFastMotionSupported: Boolean

    val isSlowMotionSupported: Boolean

    val aeModes: IntArray

    val afAvailableModes: IntArray

    val sceneModes: IntArray

    val isManualFocusSupported: Boolean
    val minFocusDistance: Float
    val maxFocusDistance: Float

    val focusDistanceRange: Range<Float>
}

/**
 * The default mapper is an unchecked cast from K to T, so it only fits keys whose value already
 * has type T. A mismatch appears as a ClassCastException where the value is used, not here.
 */
internal fun <K, T> lazyKey(
    key: CameraCharacteristics.Key<K>,
    default: T,
    mapper: (K) -> T = { it as T }
): LazyKeyProp<K, T> = LazyKeyProp(key, default, mapper)
