/*
 * Jackson-mapped branding settings combining Colors, Densities file sets and an optional
 * AdaptiveIcon.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade.features.branding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.salesforce.obnerex.facade.dsl.v3.Color

/**
 * Unknown JSON properties are skipped on read; a null roundAppIcon or adaptiveAppIcon is omitted
 * on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Branding(
    val primaryColor: Color,
    val splashColor: Color,
    val logo: Densities,
    val appIcon: Densities,
    val roundAppIcon: Densities?,
    val adaptiveAppIcon: AdaptiveIcon?,
    val pushIcon: Densities
)
