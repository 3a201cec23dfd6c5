/*
 * Keeps an activity's back checkers and their combined verdict: adding a checker recomputes
 * whether all checkers intercept and posts that to a LiveData the activity monitor observes.
 */
package com.velvatra.common.back

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velvatra.common.utils.LogUtils
import predictiveback.BackHandler

/**
 * description ：Activity's predictive back viewModel
 */
class PredictiveBackViewModel : ViewModel() {

    companion object {

        fun obtain(owner: AppCompatActivity): PredictiveBackViewModel {
            val vm = ViewModelProvider(owner).get(PredictiveBackViewModel::class.java)
            return vm
        }
    }

    /**
     * Starts at true, so the monitor keeps its callback unregistered until a checker reports
     * false.
     */
    private val checkResult = MutableLiveData<Boolean>(true)

    private val checkers = mutableSetOf<BackHandler>()

    fun addChecker(checker: BackHandler) {
        checkers.add(checker)
        var result = true
        var index = 0
        // AND of every checker's shouldIntercept, stopping at the first false: checkers A true and
        // B false give false. A checker already present is not added twice, but all are
        // re-evaluated.
        while (index < checkers.size) {
            val currentChecker = checkers.elementAt(index)
            result = result && currentChecker.shouldIntercept()
            if (!result) {
                break
            }
            index++
        }
        LogUtils.debugWithTag("PredictiveBackViewModel", "check value:${result}")
        // postValue delivers later on the main thread, so observers may see only the last of
        // several quick updates.
        checkResult.postValue(result)
    }

    fun getCheckResult(): MutableLiveData<Boolean> {
        return checkResult
    }

    override fun onCleared() {
        super.onCleared()
        checkers.clear()
    }
}
