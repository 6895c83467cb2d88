/*
 * Holds one address line with its integer type; Site fills these.
 */
package com.lorvirix.axon.model

data class Address(
    val type: Int,
    val line: String?
)
