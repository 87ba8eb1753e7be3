/*
 * Exposes a camera's capabilities by reading values from its CameraCharacteristics and turning
 * them into sizes, ranges, support flags and video resolution-to-frame-rate maps. Most values are
 * lazy and read on first access, each declared with a characteristics key and a default. Plain `=`
 * flags are computed once at construction from properties declared above them, so declaration
 * order matters. The video maps start from the stream configuration's MediaRecorder sizes and fall
 * back to VideoUtils camcorder-profile sizes, and the slow- and fast-motion properties are derived
 * from those maps.
 */
package com.zensatra.compatibility_test

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaRecorder
import android.util.Range
import android.util.Size

import com.crashlytics.android.Crashlytics

/**
 * [CameraProperties] implementation using [CameraCharacteristics].
 */
data class CameraPropertiesImpl(override val id: String, val characteristics: CameraCharacteristics) : CameraProperties {

    /**
     * Nullable. The size lists below yield an empty array when no stream configuration map is
     * present.
     */
    private val streamConfigurationMap: StreamConfigurationMap? by lazyKey(SCALER_STREAM_CONFIGURATION_MAP, null)
    override val yuvSizes by lazy { streamConfigurationMap?.getOutputSizes(ImageFormat.YUV_420_888) ?: emptyArray() }
    override val jpegSizes by lazy { streamConfigurationMap?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray() }
    override val dngSizes by lazy { streamConfigurationMap?.getOutputSizes(ImageFormat.RAW_SENSOR) ?: emptyArray() }
    override val isFrontal by lazyKey(LENS_FACING, false, { it == LENS_FACING_FRONT })
    override val isRear: Boolean get() = !isFrontal
    override val orientation by lazyKey(SENSOR_ORIENTATION, 0)
    override val afAvailableModes by lazyKey(CONTROL_AF_AVAILABLE_MODES, intArrayOf())
    override val isAfRegionSupported by lazyKey(CONTROL_MAX_REGIONS_AF, false, { it > 0 })
    override val isAeRegionSupported by lazyKey(CONTROL_MAX_REGIONS_AE, false, { it > 0 })
    override val sensorActiveArraySize by lazyKey(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect())
    override val videoStabilizationSupported
        get() = videoStabilizationModes.contains(CONTROL_VIDEO_STABILIZATION_MODE_ON)
    override val sceneModes by lazyKey(CONTROL_AVAILABLE_SCENE_MODES, intArrayOf())
    override val isoRange by lazyKey(SENSOR_INFO_SENSITIVITY_RANGE, Range(0, 0))
    /**
     * Computed at construction from isoRange. A device reporting (100, 3200) gives true, while the
     * (0, 0) default gives false.
     */
    override val isIsoSupported = isoRange.upper > 0
    override val aeCompensationRange by lazyKey(CONTROL_AE_COMPENSATION_RANGE, Range(0, 0))
    /**
     * Compensation ranges are symmetric around zero, e.g. (-12, 12), so a nonzero upper bound
     * marks support.
     */
    override val isCompensationSupported = aeCompensationRange.upper != 0
    override val exposureTimeRange by lazyKey(SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(0L, 0L))
    override val isExposureTimeSupported = exposureTimeRange.upper != 0L
    override val maxWhiteBalanceValue by lazyKey(SENSOR_INFO_WHITE_LEVEL, 0)
    override val isWhiteBalanceSupported by lazyKey(CONTROL_AWB_AVAILABLE_MODES, false, { it.contains(CONTROL_AWB_MODE_OFF) })
    /**
     * Must stay below the two flags it reads, because plain initializers run in declaration order.
     */
    override val isManualModeSupported: Boolean = isIsoSupported && isExposureTimeSupported
    override val minFocusDistance by lazyKey(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f)
    override val maxFocusDistance by lazyKey(LENS_INFO_HYPERFOCAL_DISTANCE, 0f)
    /**
     * Both distances are in diopters, so the hyperfocal value is not above the minimum-focus value
     * and serves as the lower bound.
     */
    override val focusDistanceRange by lazy { Range(maxFocusDistance, minFocusDistance) }
    override val isManualFocusSupported = minFocusDistance != 0f && maxFocusDistance != 0f
    override val aeModes by lazyKey(CONTROL_AE_AVAILABLE_MODES, intArrayOf())
    override val videoStabilizationModes by lazyKey(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf())


    override val supportedFpsRanges by lazyKey(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(30, 30)))
    override val deviceHwLevel by lazyKey(INFO_SUPPORTED_HARDWARE_LEVEL, 0)
    /**
     * Checks run from the highest level down, so a FULL device reads "Full" even though the lower
     * flags are also true for it.
     */
    override val deviceHwText: String by lazy {
        when {
            isLevel3Hw -> "Level 3"
            isFullHw -> "Full"
            isLimitedHw -> "Limited"
            isLegazyHw -> "Legacy"
            else -> "Unknown"
        }
    }
    /**
     * The flags are cumulative. For example, a FULL device gets isFullHw, isLimitedHw and
     * isLegazyHw true but isLevel3Hw false. Each flag reads the one above it, so this order must
     * be kept.
     */
    override val isLevel3Hw: Boolean = deviceHwLevel == INFO_SUPPORTED_HARDWARE_LEVEL_3
    override val isFullHw: Boolean = deviceHwLevel == INFO_SUPPORTED_HARDWARE_LEVEL_FULL || isLevel3Hw
    override val isLimitedHw: Boolean = deviceHwLevel == INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED || isFullHw
    override val isLegazyHw: Boolean = deviceHwLevel == INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY || isLimitedHw

    override val resolutionAndFrameRateMap: Map<Size, Range<Int>> by lazy {
        try {
            // MediaRecorder-capable sizes are used when present, otherwise the camcorder profile
            // sizes for this numeric camera id.
            val sizesFromHalApi = streamConfigurationMap?.getOutputSizes(MediaRecorder::class.java)
            val resolutions: Array<Size> = if (sizesFromHalApi.isNullOrEmpty()) {
                VideoUtils.getVideoSizesFromCamcorderProfile(id.toInt()).keys.toTypedArray()
            } else {
                sizesFromHalApi
            }

            resolutions.map { resolution: Size ->
                var range: Range<Int> = Range(30, 30)

                val highSpeedSizes: Array<Size> = streamConfigurationMap!!.highSpeedVideoSizes
                // Ordinary sizes stay at 30 fps. High-speed sizes take the range with the largest
                // upper bound, so [120,120] and [30,240] yield [30,240].
                if (highSpeedSizes.contains(resolution)) {
                    range = streamConfigurationMap!!.getHighSpeedVideoFpsRangesFor(resolution).maxBy { it.upper }
                            ?: Range(30, 30)
                }

                resolution to range
            }.toMap()
        } catch (ex: RuntimeException) {
            // Fall back to the camcorder profile sizes when the stream configuration can't be queried
            Crashlytics.logException(ex)
            // Returns the camcorder profile map with its own frame rates instead of the computed
            // one.
            VideoUtils.getVideoSizesFromCamcorderProfile(id.toInt())
        }
    }

    /**
     * Keeps only entries reaching at least 120 fps whose size is also a high-speed video size.
     */
    override val hfrResolutionAndFrameRateMap: Map<Size, Range<Int>> by lazy {
        resolutionAndFrameRateMap
                // limit frame rate to 120 fps and up
                .filterValues { it.upper >= VideoUtils.VideoFpsValues.FPS120.fpsValue }
                // limit resolutions to the ones available under hfr
                .filterKeys { streamConfigurationMap!!.highSpeedVideoSizes.contains(it) }
    }
    /**
     * Evaluated at construction, so building this object already computes both video maps. It
     * requires LIMITED or better hardware and a camera that is not front-facing.
     */
    override val isSlowMotionSupported: Boolean = hfrResolutionAndFrameRateMap.isNotEmpty() && isLimitedHw && !isFrontal
    override val isFastMotionSupported: Boolean by lazy {
        fastMotionFactors.isNotEmpty()
    }

    override val fastMotionFactors by lazy {
        // Candidate speed-up factors are 2 and 3, and only those VideoUtils accepts at
        // fastMotionResolution are kept. isFastMotionSupported is true when any remain.
        listOf(2, 3).filter { fastMotionFactor ->
            VideoUtils.isSpeedFactorSupported(fastMotionFactor, fastMotionResolution)
        }
    }

    /**
     * VideoUtils picks this size from the resolution map's keys, aiming at 1080p.
     */
    override val fastMotionResolution by lazy {
        VideoUtils.getOptimalSizeForVideoResolution(VideoResolution.RES_1080P,
                resolutionAndFrameRateMap.keys.toList())
    }


}
