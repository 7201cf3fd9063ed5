package com.obnerex.community.scene

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.R

/**
 * One screenful of an activity, shown by a [SceneManager].
 */
interface Scene {
    /**
     * Builds this scene's view for [container]; [sceneManager] moves on to other scenes.
     */
    fun createView(container: ViewGroup, sceneManager: SceneManager): View
}

/**
 * Shows one scene at a time in the activity's `sceneRoot` view, starting with the first listed
 * once the activity is created, and keeps the scenes shown before it for [onBack].
 */
class SceneManager internal constructor(
    private val activity: ComponentActivity,
    createScenes: () -> List<Pair<Int, Scene>>
) : DefaultLifecycleObserver {

    /** Built when the activity is created, as the scenes may need what the activity holds. */
    private val scenes by lazy(createScenes)

    /**
     * Ids of the scenes shown, with the current one last. Showing an id that is already present
     * pushes it again.
     */
    private val backStack = ArrayDeque<Int>()

    init {
        // Observing from construction lets onCreate below show the first scene.
        activity.lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Throws NoSuchElementException when createScenes returns an empty list.
        show(scenes.first().first)
    }

    fun show(id: Int) {
        backStack.addLast(id)
        display(id)
    }

    /**
     * Goes back to the scene shown before; false when the first scene is showing.
     */
    fun onBack(): Boolean {
        // At one entry the first scene stays, and the caller handles the back press itself.
        if (backStack.size <= 1) return false
        backStack.removeLast()
        display(backStack.last())
        return true
    }

    private fun display(id: Int) {
        // Throws when no scene has this id. If ids repeat, the first matching pair wins.
        val scene = scenes.first { it.first == id }.second
        val container = ActivityCompat.requireViewById<ViewGroup>(activity, R.id.sceneRoot)
        // Only the current scene's view is kept, so a scene shown again builds a new view.
        container.removeAllViews()
        container.addView(scene.createView(container, this))
    }
}

/**
 * A [SceneManager] for this activity; [scenes] pairs each scene with its id.
 */
fun ComponentActivity.sceneManager(scenes: () -> List<Pair<Int, Scene>>): SceneManager =
    SceneManager(this, scenes)
