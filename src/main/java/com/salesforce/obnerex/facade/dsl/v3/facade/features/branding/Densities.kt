/*
 * Jackson-mapped set of optional image files, one per density, with nulls left out of output.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade.features.branding

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Densities(
    val low: File? = null,
    val medium: File? = null,
    val high: File? = null,
    @get:JsonProperty("xHigh")
    val xHigh: File? = null,
    val xxHigh: File? = null,
    val xxxHigh: File? = null
)
