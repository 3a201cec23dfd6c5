package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.InjectorUtils
import questionnaire.QuestionnaireApi

/**
 * Holds the [QuestionnaireApi] resolved from Koin on first use; null when the injection fails.
 */
internal object QuestionnaireInjector {

    /**
     * lazy also caches a null result, so a failed injection is never retried.
     */
    val questionnaire: QuestionnaireApi? by lazy {
        InjectorUtils.injectFactory<QuestionnaireApi>()
    }
}
