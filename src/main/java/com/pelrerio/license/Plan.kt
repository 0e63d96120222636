/*
 * Holds one purchasable plan built by LicenseStatus.parse; days may be null.
 */
package com.pelrerio.license

data class Plan(
    val id: String,
    val name: String,
    val priceFen: Int,
    val days: Int?
)
