/*
 * Answers device-wide camera feature questions. On construction it reads the characteristics of
 * each camera id into a CameraPropertiesImpl once. Each query then returns true if any camera has
 * the feature, so a device without cameras answers false everywhere.
 */
package com.zensatra.compatibility_test

import android.hardware.camera2.CameraManager

class CameraCapabilitiesHelper constructor(private val cameraManager: CameraManager) {

    /**
     * Filled once during construction, so later changes to the camera list are not seen.
     */
    private val propertiesMap: Map<String, CameraProperties> = loadCamerasProperties()

    fun isManualFocusSupported(): Boolean = propertiesMap.values.any { it.isManualFocusSupported }

    fun isWhiteBalanceSupported(): Boolean = propertiesMap.values.any { it.isWhiteBalanceSupported }

    fun isIsoSupported(): Boolean = propertiesMap.values.any { it.isIsoSupported }

    fun isTimeExposureSupported(): Boolean = propertiesMap.values.any { it.isExposureTimeSupported }

    fun isRawSupported(): Boolean = propertiesMap.values.any { it.dngSizes.isNotEmpty() }

    /**
     * A camera counts if it offers YUV or JPEG sizes; the trailing raw check also admits cameras
     * that offer only DNG sizes.
     */
    fun isCameraSupported(): Boolean = propertiesMap.values.any { it.yuvSizes.isNotEmpty() || it.jpegSizes.isNotEmpty() } || isRawSupported()

    fun isSlowMotionSupported(): Boolean = propertiesMap.values.any { it.isSlowMotionSupported }

    fun isFastMotionSupported(): Boolean = propertiesMap.values.any { it.isFastMotionSupported }

    /**
     * Tied to the full hardware level, the same test as isFullHw.
     */
    fun isPhotoBoothSupported(): Boolean = propertiesMap.values.any { it.isFullHw }

    fun isVideoStabilizationSupported(): Boolean = propertiesMap.values.any { it.videoStabilizationSupported }

    fun isFullHw(): Boolean = propertiesMap.values.any { it.isFullHw }

    fun isLimited(): Boolean = propertiesMap.values.any { it.isLimitedHw }

    /**
     * Uses the first camera in cameraIdList order, because associate keeps insertion order, and
     * returns an empty string when there are no cameras.
     */
    fun getHardwareLevelText(): String = propertiesMap.values.firstOrNull()?.deviceHwText ?: ""

    private fun loadCamerasProperties(): Map<String, CameraProperties> {
        return cameraManager.cameraIdList.associate { cameraId ->
            cameraId to CameraPropertiesImpl(cameraId, cameraManager.getCameraCharacteristics(cameraId))
        }
    }
}
