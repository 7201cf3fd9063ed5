package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Where feedback logs are uploaded: [uploadUrl] takes the POST, [appSecret] goes in its App-Secret
 * header. Without them feedback upload is off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Crashes(
    val appSecret: String? = null,
    val uploadUrl: String? = null,
)
