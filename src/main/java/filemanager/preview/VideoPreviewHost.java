/*
 * Extends the preview info view with access to a video play suite.
 */
package filemanager.preview;

import com.oplus.filemanager.preview.core.PreviewInfoView;
import com.oplus.filemanager.preview.widget.PreviewVideoPlaySuite;

public interface VideoPreviewHost extends PreviewInfoView {
    PreviewVideoPlaySuite getPlaySuite();
}
