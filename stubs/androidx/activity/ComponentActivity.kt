// Stand-in for androidx.activity.ComponentActivity, an Android-only AAR that Maven Central does not serve:
// an android.app.Activity that is also the LifecycleOwner and ViewModelStoreOwner, its lifecycle following the
// activity's, holding the Compose window that setContent gives it and the callbacks of its activity results.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.SceneWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // Its events are sent on the AWT event thread, the UI thread that the window's composition observes them on.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** The Compose content's window, set by setContent. */
    var sceneWindow: SceneWindow? = null

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    /**
     * Request codes here count up from 1, whereas the androidx registry picks random ones.
     */
    private var nextRequestCode = 1

    fun registerForResult(callback: (Int, Intent?) -> Unit): Int =
        nextRequestCode++.also { resultCallbacks[it] = callback }

    fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    @Deprecated("Results reach the launcher's callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val callback = resultCallbacks[requestCode] ?: return
        SceneWindow.onEdt { callback(resultCode, data) }
    }

    private fun moveTo(event: Lifecycle.Event) = SceneWindow.onEdt { registry.handleLifecycleEvent(event) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moveTo(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        moveTo(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        moveTo(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        moveTo(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        moveTo(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        moveTo(Lifecycle.Event.ON_DESTROY)
        sceneWindow?.close()
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}
