// Stand-in for androidx.activity's enableEdgeToEdge (Android-only AAR, not on Maven Central): as on Android,
// the window draws behind the system bars, which are made transparent.
package androidx.activity

import android.graphics.Color

fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
