/*
 * Serves as the iOS counterpart of Features with the same JSON handling. It drops ailtn and push,
 * adds entitlements and optional supported orientations, and uses IosBranding and
 * IosMarketingCloud in place of the shared branding and marketing cloud types.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.salesforce.obnerex.facade.dsl.v3.facade.features.AllowListSubdomains
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Auth
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Crashes
import com.salesforce.obnerex.facade.dsl.v3.facade.features.DeepLinkPatterns
import com.salesforce.obnerex.facade.dsl.v3.facade.features.IosEntitlements
import com.salesforce.obnerex.facade.dsl.v3.facade.features.IosMarketingCloud
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Servers
import com.salesforce.obnerex.facade.dsl.v3.facade.features.SupportedOrientations
import com.salesforce.obnerex.facade.dsl.v3.facade.features.UrlManagement
import com.salesforce.obnerex.facade.dsl.v3.facade.features.branding.IosBranding

/**
 * Unknown keys in the input are ignored on reading, and any optional section that is null is
 * omitted from the written JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public data class IosFeatures(
    val servers: Servers?,
    val auth: Auth,
    val entitlements: IosEntitlements,
    val branding: IosBranding,
    val crashes: Crashes,
    val deepLinkPatterns: DeepLinkPatterns?,
    val marketingCloud: IosMarketingCloud?,
    val allowListSubdomains: AllowListSubdomains?,
    val supportedOrientations: SupportedOrientations?,
    val urlManagement: UrlManagement?,
)
