/*
 * Sends a text string through the AI task as one result item, with the text as the JSON request
 * and placeholder image fields.
 */
package app.ai.text

import aitask.AiContext
import aitask.AiTask
import rensalia.AiResultItem
import ailabel.TextRequestBuilder
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.protocol.common.ImageFormat

class AiTextAction(aiContext: AiContext) : AiTask(aiContext) {
    companion object

    fun submitText(text: String) {
        setRequest(TextRequestBuilder(text).build().toString())
        reset()
        val aiResultItem: AiResultItem? = getResults().get(0)
        // With no first item, the task fails with an invalid-parameter code and nothing is
        // submitted.
        if (aiResultItem == null) {
            fail(ErrorCode.kErrorInvalidParam)
            return
        }
        aiResultItem.setWidth(1)
        aiResultItem.setHeight(1)
        aiResultItem.setChannel(1)
        aiResultItem.setStride(1)
        aiResultItem.setImageFormat(ImageFormat.IGNORED.value())
        submit(aiResultItem)
    }
}
