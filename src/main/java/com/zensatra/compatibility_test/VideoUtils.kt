/*
 * Picks video sizes, frame-rate ranges and bit rates for recording from camcorder profiles and a
 * fixed resolution list, and checks whether a fast-motion recording setup can be prepared. Profile
 * lookup builds a size-to-fps map. The size helpers match a VideoResolution against available
 * sizes by pixel area through the Size.area extension. The probe configures a MediaRecorder and
 * takes its bit rate from getEncodingBitRate. Sizes are compared only by area, never by aspect
 * ratio, so a match may have a different shape.
 */
package com.zensatra.compatibility_test

import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Range
import android.util.Size
import java.io.File
import kotlin.math.abs
import kotlin.math.max

object VideoUtils {
    /**
     * Bit rate for a 720p-wide frame at 30 fps, equal to 10485760 bits per second;
     * getEncodingBitRate scales it from there.
     */
    const val DEFAULT_VIDEO_BIT_RATE = 10 * 1024 * 1024

    enum class VideoFpsValues(val fpsValue: Int) {
        FPS30(30),
        FPS60(60),
        FPS120(120),
        FPS180(180);

        companion object {
            /**
             * Throws NoSuchElementException for any value other than 30, 60, 120 or 180.
             */
            fun fromFpsValue(fpsValue: Int) = VideoFpsValues.values().first { it.fpsValue == fpsValue }
        }
    }

    // Audio
    const val AUDIO_48KHZ_SAMPLING_RATE = 48000
    /**
     * Evaluates to 192000.
     */
    const val AUDIO_ENCODING_BIT_RATE = AUDIO_48KHZ_SAMPLING_RATE * 4
    const val AUDIO_CHANNELS = 2

    /**
     * Largest allowed shortfall in pixel area, not in width or height, for
     * isVideoResolutionSupported to treat a smaller size as equal.
     */
    const val VIDEO_RES_SIZE_MARGIN = 10000

    /**
     * Each of the five tiers checks the high-speed profile first and uses the normal one only if
     * it is absent. Every entry maps the frame size to the range 30 up to the profile frame rate.
     * Profiles with a zero dimension are skipped. Keys are sizes, so a later tier with the same
     * size replaces an earlier entry. This can happen when QUALITY_HIGH matches the 2160P size.
     */
    fun getVideoSizesFromCamcorderProfile(cameraId: Int): Map<Size, Range<Int>> {
        return HashMap<Size, Range<Int>>().apply {
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }

            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }
            }

            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }

            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }
            }

            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }

            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }
            }

            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }

            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }
            }

            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }

            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                val profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
                if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
                    put(Size(profile.videoFrameWidth, profile.videoFrameHeight), Range(30, profile.videoFrameRate))
                }
            }
        }
    }

    /**
     * Returns the exact size if it is listed. Otherwise it returns the listed size with the
     * largest area not above the target. For RES_1080P (2073600) with 1280x720, 1440x1080 and
     * 3840x2160 listed, it picks 1440x1080 (1555200). It throws if no listed size is at or below
     * the target area.
     */
    fun getOptimalSizeForVideoResolution(videoResolution: VideoResolution, resolutions: List<Size>): Size {
        if (resolutions.contains(videoResolution.size)) return videoResolution.size

        val videoResolutionArea = videoResolution.size.area
        return resolutions.map { it to it.area }
            .filter { it.second <= videoResolutionArea }
            .minByOrNull { abs(videoResolutionArea - it.second) }!!.first
    }

    /**
     * Picks the largest enum resolution whose area fits. For example, 1920x1200 (2304000) gives
     * RES_1080P. A size under 720x480 (345600) throws.
     */
    fun getCloserResolutionForSize(videoSize: Size): VideoResolution {
        return VideoResolution.values().filter { it.size.area <= videoSize.area }
            .minByOrNull { videoSize.area - it.size.area }!!
    }

    /**
     * A smaller size counts only if it is under 10000 pixels short. For 1080p, 1920x1078 (3840
     * short) passes, but 1920x1072 (15360 short) fails.
     */
    fun isVideoResolutionSupported(videoResolution: VideoResolution, resolutions: List<Size>): Boolean {
        if (resolutions.contains(videoResolution.size)) return true

        val videoResolutionArea = videoResolution.size.area
        return resolutions.map { it.area }
            .filter { it <= videoResolutionArea }
            .any { videoResolutionArea - it < VIDEO_RES_SIZE_MARGIN }
    }

    /**
     * Probes a fast-motion setup by preparing a recorder. Any exception during setup counts as
     * unsupported, and the recorder is released and the temp file deleted either way. Calls keep
     * MediaRecorder's required order: source, then output format, then encoder and settings, then
     * prepare.
     */
    fun isSpeedFactorSupported(factor: Int, resolution: Size): Boolean {
        // Scratch folder for the probe output, created when missing.
        val dir = File(app.getExternalFilesDir("tmp"), "videos")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The name is unique per millisecond, and the leading dot hides the file from most
        // listings.
        val outputFile = File(dir, ".video" + System.currentTimeMillis())

        val mMediaRec = MediaRecorder()
        return try {
            // Step 1: Set the video source
            mMediaRec.setVideoSource(MediaRecorder.VideoSource.SURFACE)

            // Step 2: Set the format of output file
            mMediaRec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            // Step 3: Specify the video encoder
            mMediaRec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)

            // Step 4: Set output file
            mMediaRec.setOutputFile(outputFile.absolutePath)

            // Step 5: Set the video size and rates
            mMediaRec.setVideoSize(resolution.width, resolution.height)
            // Integer division happens before the conversion. Factor 4 gives 7.0, not 7.5, and any
            // factor above 30 gives 0.0. Factor 0 throws ArithmeticException, which the catch
            // turns into false. Frames captured at this rate and played at 30 fps make motion
            // roughly factor times faster.
            mMediaRec.setCaptureRate((VideoFpsValues.FPS30.fpsValue / factor).toDouble())
            mMediaRec.setVideoFrameRate(VideoFpsValues.FPS30.fpsValue)
            mMediaRec.setVideoEncodingBitRate(
                getEncodingBitRate(
                    resolution,
                    VideoFpsValues.FPS30.fpsValue
                )
            )
            mMediaRec.prepare()
            // Returns the prepared recorder to its idle state before the finally block releases
            // it. Recording never starts, so the file is only a prepare target.
            mMediaRec.reset()
            true
        } catch (e: Exception) {
            false
        } finally {
            // Runs on both success and failure, so no recorder or temporary file stays behind
            // after a probe.
            mMediaRec.release()
            outputFile.delete()
        }
    }

    /**
     * Scales the base rate by the longer side over 1280 and by frameRate over 30. For example,
     * 1920x1080 at 60 fps gives 10485760 × 1.5 × 2 = 31457280. The math is in Float, and toInt
     * caps any overflow at Int.MAX_VALUE.
     */
    fun getEncodingBitRate(videoSize: Size, frameRate: Int): Int {
        return (DEFAULT_VIDEO_BIT_RATE * (max(videoSize.width, videoSize.height).toFloat() / VideoResolution.RES_720P.size.width) * (frameRate.toFloat() / VideoFpsValues.FPS30.fpsValue)).toInt()
    }
}

/**
 * Pixel count used for every size comparison above.
 */
val Size.area: Int
    get() = width * height
