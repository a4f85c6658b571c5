// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (Android-only AAR, not on Maven Central):
// launch starts the contract's intent for a result; the result that comes back to the activity reaches onResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    // The request code is kept only by remember and by the activity's map. Unlike AndroidX, a
    // result that arrives after the activity is recreated reaches no callback.
    val requestCode = remember {
        activity.registerForResult { code, data -> currentOnResult.value(currentContract.value.parseResult(code, data)) }
    }
    DisposableEffect(requestCode) { onDispose { activity.unregisterForResult(requestCode) } }
    return remember(requestCode) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) =
                activity.startActivityForResult(currentContract.value.createIntent(activity, input), requestCode)
        }
    }
}
