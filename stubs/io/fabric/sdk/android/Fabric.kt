// Stand-in for the Fabric SDK that starts crash reporting, which no registry here serves: it
// keeps the kits it is started with and sends nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {

    @Volatile
    var kits: List<Any> = emptyList()
        private set

    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
    }
}
