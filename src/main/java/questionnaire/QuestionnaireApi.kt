package questionnaire

import android.app.Activity
import android.view.View

/**
 * The questionnaire (survey card) service the main page shows when one is due; this program binds
 * none, so the page shows no questionnaire.
 */
interface QuestionnaireApi {
    fun bindView(view: View?)

    fun loadQuestionnaire(activity: Activity?)

    fun release()
}
