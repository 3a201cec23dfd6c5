/*
 * Loads stored privacy records for a category and time filter on the IO dispatcher, then publishes
 * a count and, for text categories, a joined text through two LiveData fields that the detail page
 * observes.
 */
package app.privacy.collect

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.BaseViewModel
import app.privacy.introduction.CategoryFormats
import app.privacy.introduction.CategoryLabels
import com.oplus.filemanager.provider.CollectPrivacyHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivacyInfoViewModel : BaseViewModel() {
    val countData = MutableLiveData<Int>()

    val textData = MutableLiveData<String>()

    fun loadCollectRecords(category: String, timeFilter: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val collections = CollectPrivacyHelper.getAllCollectPrivacy(category, timeFilter)
            val isCountedCategory = CollectPrivacyHelper.isCountedCategory(category)
            // Counted categories read the first record's content as a number, e.g. "12" gives 12;
            // single-record categories sum all contents, e.g. "3" and "4" give 7; others count the
            // records. Null or unparsable content counts as 0.
            val count = if (isCountedCategory) {
                collections?.firstOrNull()?.content?.toIntOrNull() ?: 0
            } else if (CollectPrivacyHelper.isSingleRecordCategory(category)) {
                collections?.sumBy { it.content?.toIntOrNull() ?: 0 } ?: 0
            } else {
                collections?.size ?: 0
            }
            val data = collections?.distinctBy { it.content }?.map {
                it.content ?: ""
            } ?: emptyList()
            if (CategoryFormats.isTextCategory(category)) {
                textData.postValue(formatCategories(category, data))
            }
            // postValue is needed because this coroutine runs on an IO thread.
            countData.postValue(count)
        }
    }

    private fun formatCategories(category: String, list: List<String>): String {
        // An empty list gives "/"; otherwise the mapped labels are joined by ";" with none after
        // the last, e.g. two values give "A;B", where A and B are their labels.
        if (list.isEmpty()) {
            return "/"
        }
        val sb = StringBuilder()
        val lastIndex = list.size - 1
        val labelMapper = CategoryLabels.labelMapper(category)
        list.forEachIndexed { index, string ->
            sb.append(labelMapper.apply(string))
            if (index < lastIndex) {
                sb.append(";")
            }
        }
        return sb.toString()
    }
}
