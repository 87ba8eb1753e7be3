/*
 * Contract for anything that can supply a Kodein container.
 */
package com.zensatra.compatibility_test

import org.kodein.di.Kodein

interface CameraKodein {
    fun provideKodein(): Kodein
}
