/*
 * Supplies a new AlbumFragment as the preview view on each create call.
 */
package album

import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCreator
import com.oplus.filemanager.category.album.ui.AlbumFragment

class AlbumFragmentFactory : PreviewCreator {
    override fun create(): FilePreviewView = AlbumFragment()
}
