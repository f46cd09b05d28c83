/*
 * Fixed flags select this build's fuel variant; only CNG returns true, so only CNG-specific paths
 * apply.
 */
package com.gartaria.alt.fuel.stations

object VariantHelper {
    fun isBiodieselVariant(): Boolean = false
    fun isCngVariant(): Boolean = true
    fun isE85Variant(): Boolean = false
    fun isElectricVariant(): Boolean = false
    fun isHydrogenVariant(): Boolean = false
    fun isLngVariant(): Boolean = false
    fun isLpgVariant(): Boolean = false
}
