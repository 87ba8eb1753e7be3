@file:JvmName("CameraPropertiesKt")

package com.zensatra.compatibility_test

import android.hardware.camera2.CameraCharacteristics

/**
 * The default mapper is an unchecked cast, so pass a mapper when K and T differ.
 */
internal fun <K, T> lazyKey(
    key: CameraCharacteristics.Key<K>,
    default: T,
    mapper: (K) -> T = { it as T }
): LazyKeyProp<K, T> = LazyKeyProp(key, default, mapper)
