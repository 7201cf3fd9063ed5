/*
 * Groups the per-feature settings of an app configuration into one JSON-bound record. Servers,
 * deep link patterns, marketing cloud, allow-listed subdomains and URL management are nullable and
 * may be absent, while auth, ailtn, push, branding and crashes are declared non-nullable.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Ailtn
import com.salesforce.obnerex.facade.dsl.v3.facade.features.AllowListSubdomains
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Auth
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Crashes
import com.salesforce.obnerex.facade.dsl.v3.facade.features.DeepLinkPatterns
import com.salesforce.obnerex.facade.dsl.v3.facade.features.MarketingCloud
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Push
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Servers
import com.salesforce.obnerex.facade.dsl.v3.facade.features.UrlManagement
import com.salesforce.obnerex.facade.dsl.v3.facade.features.branding.Branding

/**
 * Unknown JSON keys are skipped when reading, and null sections are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public data class Features(
    val servers: Servers?,
    val auth: Auth,
    val ailtn: Ailtn,
    val push: Push,
    val branding: Branding,
    val crashes: Crashes,
    val deepLinkPatterns: DeepLinkPatterns?,
    val marketingCloud: MarketingCloud?,
    val allowListSubdomains: AllowListSubdomains?,
    val urlManagement: UrlManagement?,
)
