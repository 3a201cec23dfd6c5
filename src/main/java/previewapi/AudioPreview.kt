package previewapi

import com.oplus.filemanager.preview.core.PreviewInfoView
import com.oplus.filemanager.preview.widget.PreviewAudioCard

/**
 * The audio preview's presenter (AudioFilePreviewImpl): plays the page's file into its card and
 * info views; the card's play button and seek bar call back into it.
 */
interface AudioPreview : PreviewAudioCard.OnClickPlayButtonListener, PreviewAudioCard.OnSeekPlayProgressListener {
    fun attach(audioContainer: PreviewAudioCard, containerManager: PreviewInfoView)

    fun setConfigs(configList: Collection<*>)

    fun release()
}
