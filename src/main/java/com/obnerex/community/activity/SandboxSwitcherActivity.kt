/*
 * Lets the user choose the login server: production, sandbox or a custom URL. onCreate fills a
 * spinner from getLabels, preselects the current server's label, shows the URL field only for
 * Custom and prefills the stored custom URL. It then launches a coroutine that waits on the switch
 * button until a choice is applied. After a choice, the user is logged out, the start screen is
 * opened and this activity finishes.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.mobilecommunities.facade.extensions.buildTypeX
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.startgate.StartActivity
import com.obnerex.community.view.awaitClick
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SandboxSwitcherActivity : Activity(), CoroutineScope by MainScope() {

    private val binding by lazy {
        SandboxSwitcherScreenBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // getLabels throws for any build type other than Publisher, so onCreate fails in that
        // case.
        val labelList = getLabels(GlobalServices.loginServerManager, GlobalServices.facade)
        binding.spinner.run {
            adapter = ArrayAdapter(
                this@SandboxSwitcherActivity,
                android.R.layout.simple_list_item_1,
                labelList.labels
            )

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The adapter holds Label values, so the selected item is a Label; Custom
                    // reveals the URL field and the other two hide it.
                    when (parent?.getItemAtPosition(position)) {
                        Label.Production, Label.Sandbox ->
                            binding.customUrl.visibility = View.GONE
                        Label.Custom ->
                            binding.customUrl.visibility = View.VISIBLE
                        else -> Unit
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // The listener is attached before this call, so the initial selection also sets the
            // URL field's visibility.
            setSelection(labelList.selectedIdx)
        }

        // runBlocking holds the main thread until the stored custom server has been read.
        runBlocking {
            val customServer = GlobalServices.loginServerManager.getCustomServer()
            customServer?.url?.let {
                binding.customUrl.setUrl(it)
            }
        }

        launch { handleSwitchButton() }
    }

    override fun onDestroy() {
        // Cancelling the scope stops the wait for the switch button with the screen.
        cancel()
        super.onDestroy()
    }

    private suspend fun handleSwitchButton() {
        while (true) {
            binding.switchButton.awaitClick()
            // Disabling the button keeps repeat clicks out while the choice is processed.
            binding.switchButton.isEnabled = false
            // Only a successful selection breaks the loop. A Custom choice whose URL does not
            // yield Success re-enables the button, and the user stays on this screen.
            when (binding.spinner.selectedItem as Label?) {
                Label.Production -> {
                    GlobalServices.loginServerManager.selectProduction()
                    break
                }
                Label.Sandbox -> {
                    GlobalServices.loginServerManager.selectSandbox()
                    break
                }
                Label.Custom -> {
                    when (val result = binding.customUrl.getUrl()) {
                        is GetUrlResult.Success -> {
                            // The field is set to the URL returned by getUrl before it is saved as
                            // the custom server.
                            binding.customUrl.setUrl(result.url)
                            GlobalServices.loginServerManager.selectCustom(result.url)
                            break
                        }
                        else -> Unit
                    }
                }
                else -> Unit
            }
            binding.switchButton.isEnabled = true
        }

        // Reached only after a break, meaning a server has been selected.
        GlobalServices.userManager.logout(this, false)
        startActivity(Intent(this, StartActivity::class.java))
        finish()
    }
}

/**
 * Any other Server subtype maps to null, which getLabels cannot find in its list.
 */
val Server.label: Label?
    get() = when (this) {
        is Server.Production -> Label.Production
        is Server.Sandbox -> Label.Sandbox
        is Server.Custom -> Label.Custom
        else -> null
    }

@Throws(URISyntaxException::class)
fun getLabels(
    loginServerManager: LoginServerManager,
    facade: AndroidFacade3
): LabelList =
    when (val buildTypeX = facade.buildTypeX) {
        is BuildTypeX.Publisher -> {
            // Sandbox is offered only when the build type has a sandbox server. Without one, the
            // list is [Production, Custom].
            val labels = buildTypeX.sandboxServer?.let {
                listOf(Label.Production, Label.Sandbox, Label.Custom)
            } ?: listOf(Label.Production, Label.Custom)
            // A label missing from the list falls back to index 0. For example, a selected Sandbox
            // server with no sandbox entry gives -1, which becomes Production.
            val selectedIdx = labels
                .indexOf(loginServerManager.selected.label)
                .takeUnless { it == -1 }
                ?: 0
            LabelList(labels, selectedIdx)
        }
        else -> error("Unsupported build type: $buildTypeX")
    }
