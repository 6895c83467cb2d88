/*
 * Lazily resolves a shared AxonUtils2 from Koin on first access.
 */
package com.lorvirix.axon.utils

import kotlin.LazyThreadSafetyMode
import org.koin.core.KoinComponent

object Dependencies : KoinComponent {
    val axonUtils: AxonUtils2 by lazy(LazyThreadSafetyMode.NONE) { getKoin().get() }
}
