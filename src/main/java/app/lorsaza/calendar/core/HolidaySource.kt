/*
 * Serializable record of a holiday source's identity, region, range, attribution, license and
 * version strings.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * Every field is a required non-null String with no default, so decoding fails if one is missing.
 */
@Serializable
data class HolidaySource(
    val id: String,
    val name: String,
    val country: String,
    val region: String,
    val from: String,
    val to: String,
    val attributionURL: String,
    val licenseURL: String,
    val version: String
)
