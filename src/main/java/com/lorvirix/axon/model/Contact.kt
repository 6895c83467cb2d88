/*
 * Holds one contact value with its integer type; Site fills these.
 */
package com.lorvirix.axon.model

data class Contact(
    val type: Int,
    val contact: String?
)
