// Stand-in for androidx.activity.result.ActivityResultLauncher (Android-only AAR, not on Maven Central).
package androidx.activity.result

/**
 * Only launch is declared here, whereas the androidx launcher also has unregister, getContract and
 * a launch that takes options.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
