/*
 * Jackson-mapped holder of three nullable AllowListSubdomains settings, ignoring unknown JSON
 * properties when read.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class UrlManagement(
    val withinApp: AllowListSubdomains?,
    val inAppBrowser: AllowListSubdomains?,
    val externalBrowser: AllowListSubdomains?
)
