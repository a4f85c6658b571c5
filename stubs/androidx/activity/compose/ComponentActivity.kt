// Stand-in for androidx.activity.compose.setContent (Android-only AAR, not on Maven Central). The content is hosted
// as the activity's window in a Compose scene the size of a phone screen, created and driven only on the
// AWT event thread, which is the UI thread here (Dispatchers.Main). The launcher and the tests reach the window
// through ComponentActivity.sceneWindow to render it, read its nodes and tap it.
package androidx.activity.compose

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Color
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import javax.swing.SwingUtilities

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    sceneWindow?.close()
    sceneWindow = SceneWindow(this, content)
}

@OptIn(InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class SceneWindow(activity: ComponentActivity, content: @Composable () -> Unit) {
    private var frameMs = 0L
    private val surface = Surface.makeRasterN32Premul(WIDTH, HEIGHT)
    private val semanticsOwners = mutableSetOf<SemanticsOwner>()

    private val scene: ComposeScene = onEdt {
        CanvasLayersComposeScene(
            density = Density(DENSITY),
            size = IntSize(WIDTH, HEIGHT),
            coroutineContext = Dispatchers.Unconfined,
            composeSceneContext = object : ComposeSceneContext {
                override val platformContext = object : PlatformContext by PlatformContext.Empty {
                    override val windowInfo = object : androidx.compose.ui.platform.WindowInfo {
                        override val isWindowFocused = true
                        override val containerSize = IntSize(WIDTH, HEIGHT)
                    }
                    override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                        override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { semanticsOwners += semanticsOwner }
                        override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { semanticsOwners -= semanticsOwner }
                        override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
                        override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
                    }
                }
            },
        ).apply {
            setContent {
                CompositionLocalProvider(
                    LocalContext provides activity,
                    LocalLifecycleOwner provides activity,
                    LocalViewModelStoreOwner provides activity,
                    LocalUriHandler provides object : UriHandler {
                        override fun openUri(uri: String) =
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                    },
                ) { content() }
            }
        }
    }

    /** Draws the next frame, 16 ms after the last one. */
    fun render(): Image = onEdt {
        frameMs += 16
        surface.canvas.clear(Color.WHITE)
        scene.render(surface.canvas.asComposeCanvas(), frameMs * 1_000_000)
        surface.makeImageSnapshot()
    }

    /** The nodes on screen, popups included, merged as accessibility services see them. */
    fun nodes(): List<SemanticsNode> = onEdt {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        semanticsOwners.flatMap { walk(it.rootSemanticsNode) }
    }

    /** A finger pressed and lifted at [at], in pixels. */
    fun tap(at: Offset) = onEdt {
        scene.sendPointerEvent(PointerEventType.Press, at, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, at, type = PointerType.Touch)
    }

    fun close() = onEdt { scene.close() }

    companion object {
        const val WIDTH = 720
        const val HEIGHT = 1560
        const val DENSITY = 2f

        /** Runs [block] on the AWT event thread and waits for its result. */
        fun <T> onEdt(block: () -> T): T {
            if (SwingUtilities.isEventDispatchThread()) return block()
            var result: Result<T>? = null
            SwingUtilities.invokeAndWait {
                // Android's UI thread has a Looper, which Toast needs; AWT starts a new event thread after an idle spell.
                if (Looper.myLooper() == null) Looper.prepare()
                result = runCatching(block)
            }
            return result!!.getOrThrow()
        }
    }
}
