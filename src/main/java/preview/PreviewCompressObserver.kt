package preview

import android.view.ContextThemeWrapper
import app.preview.PasswordDecompressObserver

/**
 * The UI side of opening an archive for preview ([app.preview.PreviewCompressController]): the
 * password dialogs come from [PasswordDecompressObserver]; the outcome is handed on as
 * [onActionDone] (true with the (path, entry map) pair, or false with the error code) and an
 * archive with too many or too large entries as [onPreviewOver].
 */
abstract class PreviewCompressObserver(context: ContextThemeWrapper) :
    PasswordDecompressObserver(context) {

    /** The archive holds more (or larger) entries than the preview shows; [message] says which. */
    abstract fun onPreviewOver(message: String?)

    override fun showErrorMessage(message: String) = onPreviewOver(message)

    // The controller reports the preview pair with code -1000, which the base observer hands on
    // with true as the first argument, and its errors with false.
    override fun onFailed(isCancelled: Boolean, data: Any?) = onActionDone(isCancelled, data)

    override fun onCancelled() = onActionCancelled()
}
