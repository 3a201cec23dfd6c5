package cardsetting

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cardwidget.recent.RecentCardUtils
import com.oplus.filemanager.cardwidget.recent.data.RecentPreviewItem
import com.oplus.filemanager.cardwidget.recent.usecase.RecentCardUseCase
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ResourceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The recent files card's setting: which source the card [widgetCode] shows (the recent files, type
 * 1003, or one of the main page's categories), as RecentCardUtils keeps it for the card.
 */
class CardSettingViewModel : ViewModel() {

    var widgetCode: String = ""
        private set

    /** The sources to pick from, the recent files first. */
    val sources = MutableLiveData<List<RecentPreviewItem>>()

    /** The source type the card shows now. */
    val selectedType = MutableLiveData<Int>()

    fun updateWidgetCode(code: String) {
        widgetCode = code
        viewModelScope.launch(Dispatchers.IO) {
            val recent = RecentPreviewItem(1003, ResourceUtils.getString2(StringRes.label_add_recent_file_title))
            sources.postValue(listOf(recent) + RecentCardUseCase().loadList())
            RecentCardUtils.getInstance().getCardDataByCardId(code)?.let { selectedType.postValue(it.type) }
        }
    }

    /** Stores [item] as the card's source; the card shows it from its next refresh. */
    fun save(item: RecentPreviewItem) {
        if (RecentCardUtils.getInstance().getCardDataByCardId(widgetCode) == null) return
        RecentCardUtils.getInstance().switchCategory(widgetCode, item.type, item.name)
    }
}
