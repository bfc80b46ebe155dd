/*
 * Callback that closes the activity after the failure dialog is confirmed.
 */
package kk.imagelocker

internal class FinishOnFailureAction(
    private val activity: LockFromGalleryActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
