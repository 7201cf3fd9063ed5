package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * No app code reads its settings; unknown keys are ignored so the config may carry them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Ailtn
