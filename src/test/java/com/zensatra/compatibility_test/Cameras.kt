package com.zensatra.compatibility_test

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The HAL format that JPEG output is listed under. */
const val BLOB = 0x21

val cameraManager: CameraManager
    get() = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!

/** A stream configuration as a camera HAL lists it: output sizes by HAL format, and high-speed video. */
fun streamMap(outputs: List<Pair<Int, Size>>, highSpeed: List<HighSpeedVideoConfiguration> = emptyList()) =
    StreamConfigurationMap(
        outputs.map { (format, size) -> StreamConfiguration(format, size.width, size.height, false) }.toTypedArray(),
        arrayOf(), arrayOf(), null, null, null, null, null, null, null, null, null, null, null, null,
        highSpeed.toTypedArray(), null, false
    )

/** A rear camera that passes every check of the app: manual controls, RAW, stabilization and 240 fps at 720p. */
fun fullFeatures(level: Int = INFO_SUPPORTED_HARDWARE_LEVEL_FULL): MutableMap<Key<*>, Any> = mutableMapOf(
    INFO_SUPPORTED_HARDWARE_LEVEL to level,
    LENS_FACING to LENS_FACING_BACK,
    SCALER_STREAM_CONFIGURATION_MAP to streamMap(
        listOf(
            BLOB to Size(4000, 3000), ImageFormat.YUV_420_888 to Size(1920, 1080), ImageFormat.RAW_SENSOR to Size(4000, 3000),
            ImageFormat.PRIVATE to Size(1920, 1080), ImageFormat.PRIVATE to Size(1280, 720)
        ),
        listOf(
            HighSpeedVideoConfiguration(1280, 720, 30, 120, 4), HighSpeedVideoConfiguration(1280, 720, 240, 240, 8),
            HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)
        )
    ),
    LENS_INFO_MINIMUM_FOCUS_DISTANCE to 10f,
    LENS_INFO_HYPERFOCAL_DISTANCE to 0.2f,
    SENSOR_INFO_SENSITIVITY_RANGE to Range(100, 3200),
    SENSOR_INFO_EXPOSURE_TIME_RANGE to Range(1_000L, 100_000_000L),
    SENSOR_INFO_WHITE_LEVEL to 1023,
    CONTROL_AWB_AVAILABLE_MODES to intArrayOf(CONTROL_AWB_MODE_OFF, CONTROL_AWB_MODE_AUTO),
    CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES to
            intArrayOf(CONTROL_VIDEO_STABILIZATION_MODE_OFF, CONTROL_VIDEO_STABILIZATION_MODE_ON)
)

/** Hands a camera to Robolectric's camera service. */
fun addCamera(id: String, values: Map<Key<*>, Any>) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    @Suppress("UNCHECKED_CAST")
    values.forEach { (key, value) -> shadowOf(characteristics).set(key as Key<Any>, value) }
    shadowOf(cameraManager).addCamera(id, characteristics)
}

/** Gives camera 0 a camcorder profile of that quality, size and frame rate. */
fun addCamcorderProfile(quality: Int, width: Int, height: Int, fps: Int) = ShadowCamcorderProfile.addProfile(
    0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 10_000_000, fps, width, height, 3, 96_000, 48_000, 2)
)
