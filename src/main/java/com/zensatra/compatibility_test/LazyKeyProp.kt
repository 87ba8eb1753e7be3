/*
 * Maps a camera characteristic to a value on first read and keeps the result for later reads. A
 * missing key yields the default. A null result is not kept, so the key is read again next time.
 */
package com.zensatra.compatibility_test

import android.hardware.camera2.CameraCharacteristics
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LazyKeyProp<K, T>(
    val key: CameraCharacteristics.Key<K>,
    val default: T,
    val mapper: (K) -> T
) : ReadOnlyProperty<CameraPropertiesImpl, T> {

    private var value: T? = null

    override fun getValue(thisRef: CameraPropertiesImpl, property: KProperty<*>): T {
        // Read the characteristic once and cache the mapped result
        if (value == null) {
            val raw = thisRef.characteristics.get(key)
            value = if (raw == null) default else mapper(raw)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
