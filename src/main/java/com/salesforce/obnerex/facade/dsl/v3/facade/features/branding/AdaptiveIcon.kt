/*
 * Pairs a Densities set of foreground files with one background Color.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade.features.branding

import com.salesforce.obnerex.facade.dsl.v3.Color

data class AdaptiveIcon(
    val foreground: Densities,
    val background: Color
)
