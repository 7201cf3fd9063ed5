/*
 * Gates a playground community picker behind an EULA, then lets the user launch a community from a
 * URL they pick or type. onCreate hides both sections and starts one coroutine that either shows
 * the picker right away or loads the EULA page, waits for the agree click, stores acceptance and
 * then switches. Only after that does it start three child coroutines: one fills the spinner from
 * the communities flow, one copies the configured custom server into the URL input, and one loops
 * on the launch button. A launch checks the URL, saves the community and its login URL, selects
 * that login server, logs the user out, clears the navigation cache and closes the task. All
 * coroutines run in the activity's MainScope, which onDestroy cancels.
 */
package com.obnerex.community.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.ComponentActivity
import androidx.core.view.isVisible
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.PlaygroundSelectorScreenBinding
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.navigation.clearNativeNavigationCache
import com.obnerex.community.view.awaitClick
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlaygroundSelectorActivity :
    ComponentActivity(),
    AdapterView.OnItemSelectedListener,
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalMarkerScope {

    private val binding: PlaygroundSelectorScreenBinding by lazy {
        PlaygroundSelectorScreenBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        launch { end(GlobalMarker.NativeLoad) }
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.Theme_CommunityPlayground)
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Both sections stay hidden until the EULA check decides which one to show.
        toggleLayoutVisibility(Layout.None)

        launch {
            if (!GlobalServices.playgroundManager.shouldAcceptEula()) {
                toggleLayoutVisibility(Layout.CommunitySelection)
            } else {
                toggleLayoutVisibility(Layout.Eula)
                binding.playgroundEulaWebView.loadUrl(GlobalServices.playgroundManager.getEulaHtml().toString())
                binding.playgroundEulaAgree.awaitClick()
                // The agree button stays disabled while acceptance is saved, and it is enabled
                // again only after the picker is shown.
                binding.playgroundEulaAgree.isEnabled = false

                GlobalServices.playgroundManager.acceptEula()
                mark(GlobalMarker.PlaygroundAcceptedEula)

                toggleLayoutVisibility(Layout.CommunitySelection)
                binding.playgroundEulaAgree.isEnabled = true
            }

            // Fill the community picker with the known playground communities
            launch {
                GlobalServices.playgroundManager.getCommunities().collect { communities ->
                    binding.playgroundCommunitySpinner.adapter = ArrayAdapter(
                        this@PlaygroundSelectorActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        communities
                    )
                    // Each emission of the flow replaces the adapter with a new one, and the
                    // listener is set again after each replacement.
                    binding.playgroundCommunitySpinner.onItemSelectedListener = this@PlaygroundSelectorActivity
                }
            }
            // Show the currently configured playground server in the URL input
            launch {
                GlobalServices.playgroundManager.getCustomPlaygroundServer().collect {
                    populateUrls(it)
                }
            }
            // Validate and launch each time the launch button is pressed
            launch {
                // The loop only ends when onDestroy cancels the scope, so each click leads to one
                // full validation and launch.
                while (true) {
                    binding.launchCommunityButton.awaitClick()
                    validateAndLaunchCommunity()
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops the click loop and the collectors with the screen.
        cancel()
        super.onDestroy()
    }

    /**
     * Both sections are hidden first, so at most one is visible afterwards; None leaves both
     * hidden.
     */
    private fun toggleLayoutVisibility(layout: Layout) {
        binding.playgroundCommunitySelection.isVisible = false
        binding.playgroundEula.isVisible = false

        when (layout) {
            Layout.CommunitySelection -> binding.playgroundCommunitySelection.isVisible = true
            Layout.Eula -> binding.playgroundEula.isVisible = true
            else -> Unit
        }
    }

    private suspend fun validateAndLaunchCommunity() {
        // The button is disabled for the whole attempt and enabled again either when the URL fails
        // validation or after launchCommunity returns.
        binding.launchCommunityButton.isEnabled = false
        // The checkbox state is copied into the input before getUrl runs, so it decides whether
        // URL test errors count for this attempt.
        binding.urlInputTextLayout.ignoreTestErrors = binding.ignoreUrlTestingErrors.isChecked

        val communityResult = binding.urlInputTextLayout.getUrl()
        if (communityResult !is GetUrlResult.Success) {
            binding.launchCommunityButton.isEnabled = true
            return
        }

        mark(GlobalMarker.PlaygroundUrlEntered) {
            setAttributes("url" to communityResult.url.toString())
        }

        // The login URL is derived from the community URL through toLogin, so the user enters only
        // one address.
        launchCommunity(communityResult.url, communityResult.url.toLogin)
        binding.launchCommunityButton.isEnabled = true
    }

    /**
     * In order, this shows the URL, saves the community under a fixed label, points login at the
     * custom server, logs the user out, clears cached native navigation and finishes the task.
     */
    private suspend fun launchCommunity(communityUrl: URI, loginUrl: URI) {
        populateUrls(communityUrl)
        GlobalServices.playgroundManager.setCommunity(
            communityUrl = communityUrl,
            loginUrl = loginUrl,
            label = "Playground Community"
        )
        GlobalServices.loginServerManager.selectCustom(loginUrl)
        GlobalServices.userManager.logout()
        clearNativeNavigationCache()
        finishAndRemoveTask()
    }

    /**
     * Each spinner item is a Community, so picking one writes its unauthenticatedStartPage into
     * the URL input; the URI constructor throws URISyntaxException if that string is not a valid
     * URI.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (parent?.getItemAtPosition(position) as Community)
            .also { launch { populateUrls(URI(it.unauthenticatedStartPage)) } }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }

    private suspend fun populateUrls(communityUrl: URI) {
        binding.urlInputTextLayout.setUrl(communityUrl)
    }

    /**
     * Jackson maps the three named JSON fields and ignores any other keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Community(
        @JsonProperty("label") val label: String,
        @JsonProperty("loginHost") val loginHost: String,
        @JsonProperty("unauthenticatedStartPage") val unauthenticatedStartPage: String
    ) {

        /**
         * ArrayAdapter shows each item's toString, so the spinner lists communities by their
         * label.
         */
        override fun toString() = label
    }
}

/**
 * The sections of the screen; None hides both.
 */
private enum class Layout { None, CommunitySelection, Eula }
