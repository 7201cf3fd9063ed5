/*
 * Spinner choices plus the index of the one preselected.
 */
package com.obnerex.community.activity

data class LabelList(
    val labels: List<Label>,
    val selectedIdx: Int,
)
