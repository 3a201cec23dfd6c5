/*
 * Builds up to three recommended file labels by scoring candidates from four inputs: AI
 * classification of the current files, recently used labels, labels with the most mapped files,
 * and two further label rankings read from the label database. Each source produces RecommendLabel
 * entries whose score is a source weight times a rank weight. getTopRecommendLabels calls the four
 * builders, then mergeAllSources sums the scores of same-named entries, sorts them in descending
 * order and resolves the top three back to FileLabel rows. The recommendLabels field is refilled
 * by every buildFileLabels call, and its entries are the same objects whose scores the merge later
 * raises in place.
 */
package app.recommend.label

import zenvivan.RensaLiaClassifier
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel

class RecommendLabelProvider {

    // 存放 AI 识别到的 top 5 标签
    val recommendLabels = mutableListOf<RecommendLabel>()

    /**
     * 合并多个来源的标签列表。同名标签分值叠加，最终返回去重列表。
     *
     * @param labels 新标签列表
     * @param container 已收集的标签列表，会被修改
     */
    fun mergeLabelScores(labels: List<RecommendLabel>, container: MutableList<RecommendLabel>) {
        for (label in labels) {
            // Matching is by name only, so entries with a different labelId or source but an equal
            // name collapse into the first one added, and the order of calls decides which object
            // survives.
            val existing = container.find { it.labelName == label.labelName }
            if (existing != null) {
                // Mutates the object already in the container, which may also be held in the
                // caller's source list. Example: AI rank 0 gives 0.4, and recent rank 1 adds 0.25
                // × 0.9 = 0.225, for a total of 0.625.
                existing.score = existing.score + label.score
            } else {
                container.add(label)
            }
        }
    }

    /**
     * 判断推荐标签中是否包含在指定列表内的标签。
     *
     * @param labelNames 待检查的名称列表
     * @return true 表示至少有一个推荐标签名称在列表中
     */
    fun containsLabelName(labelNames: List<String>): Boolean {
        // Checks only the AI list held in recommendLabels, so the result reflects the latest
        // buildFileLabels call and is false before any call.
        return recommendLabels.any { labelNames.contains(it.labelName) }
    }

    /**
     * 返回标签 ID，标签为空时返回 -1。
     */
    fun FileLabel?.getLabelId() = this?.id ?: -1L

    /**
     * 排名权重：第 1 名 1.0，逐名递减。
     * 其他索引使用默认值 1.0。
     */
    fun rankWeight(index: Int): Float = when (index) {
        0 -> 1.0f
        1 -> 0.9f
        2 -> 0.75f
        3 -> 0.55f
        4 -> 0.30f
        else -> 1.0f
    }

    class ScoreComparator : Comparator<RecommendLabel> {
        override fun compare(o1: RecommendLabel?, o2: RecommendLabel?): Int {
            // The arguments are swapped so higher scores sort first; sortedWith is stable, so
            // equal-score entries keep merge order, which puts AI entries ahead of ties from later
            // sources.
            return compareValues(o2?.score, o1?.score)
        }

    }

    fun buildFileLabels(fileList: List<String>): List<RecommendLabel> {
        // Cleared first so entries from a previous file list never carry over; if the classifier
        // returns null, the list stays empty.
        recommendLabels.clear()
        val labels = RensaLiaClassifier.peekInstance().getTop5Labels(fileList)
        labels?.take(5)?.let { topLabels ->
            val names = topLabels.map { it.label }
            // One lookup covers all names at once; the rows are used only to fill in labelId.
            val dbLabels = FileLabelDbHelper.getLabelsByNames(names)
            // DB 查询只用于回填 labelId，分值由排名权重计算。
            topLabels.forEachIndexed { index, labelScore ->
                val labelId = dbLabels?.find { it.name == labelScore.label }.getLabelId()
                recommendLabels.add(
                    RecommendLabel(
                        labelId = labelId,
                        labelName = labelScore.label,
                        /**
                         * AI 来源权重 0.4
                         */
                        score = 0.4f * rankWeight(index),
                        source = SOURCE_AI,
                    )
                )
            }
        }
        // Returns the field itself, so the later merge changes the scores seen through
        // recommendLabels.
        return recommendLabels
    }

    /**
     * 取近期使用最多的 5 个标签，按排名衰减给 0.25 权重。
     */
    fun getTopUsedLabels(): List<RecommendLabel> {
        val list = mutableListOf<RecommendLabel>()
        val dbOrderByTime = FileLabelDbHelper.getTopUsedLabels(5)
        // The rank index drives the decay: the first row scores 0.25 and the fifth scores 0.25 ×
        // 0.30 = 0.075; a null result gives an empty list.
        dbOrderByTime?.forEachIndexed { index, label ->
            LogUtils.debugWithTag(
                DEBUG_TAG,
                "getTopUsedLabels index = $index, label = $label"
            )
            list.add(
                RecommendLabel(
                    label.id,
                    label.name ?: "",
                    0.25f * rankWeight(index),
                    SOURCE_RECENT,
                )
            )
        }
        list.forEachIndexed { index, recommendLabel ->
            LogUtils.verboseWithTag(
                DEBUG_TAG,
                "getTopUsedLabels index = $index, recommendLabel = ${recommendLabel}"
            )
        }
        return list
    }

    /**
     * 取关联文件数最多的前 5 个标签，按排名衰减给 0.15 权重。
     */
    fun getTopMappingLabels(): List<RecommendLabel> {
        val list = mutableListOf<RecommendLabel>()
        // 从映射表取关联文件数最多的前 5 个标签 ID
        val topLabelIds = FileLabelMappingDbHelper.getTopMappingFileCountLabelIds().take(5)
        LogUtils.debugWithTag(DEBUG_TAG, "getTopMappingFileCountLabels ids = $topLabelIds")

        topLabelIds.forEachIndexed { index, labelId ->
            val labelName = FileLabelDbHelper.getLabelById(labelId)?.name ?: ""
            list.add(
                RecommendLabel(
                    labelId = labelId,
                    labelName = labelName,
                    score = 0.15f * rankWeight(index),
                    source = SOURCE_LABEL_FILE
                )
            )
        }
        list.forEachIndexed { index, recommendLabel ->
            LogUtils.debugWithTag(
                DEBUG_TAG,
                "getTopMappingFileCountLabels index = $index, recommendLabel = $recommendLabel"
            )
        }

        return list
    }

    fun getTopOtherUserActionLabels(): List<RecommendLabel> {
        // In combineActionLabels the getTopLabels result is weighted 0.14 and the
        // getTopViewedLabels result 0.06; either may be null and is then skipped.
        val topViewLabels = FileLabelDbHelper.getTopLabels(TOP_N)
        topViewLabels?.forEachIndexed { index, label ->
            LogUtils.info(
                DEBUG_TAG,
                "getTopOtherUserActionLabels topViewLabels index = $index, label = $label"
            )
        }
        val topRecentPinnedLabels = FileLabelDbHelper.getTopViewedLabels(TOP_N)
        topRecentPinnedLabels?.forEachIndexed { index, label ->
            LogUtils.debugWithTag(
                DEBUG_TAG,
                "getTopOtherUserActionLabels topRecentPinnedLabels index = $index, label = $label"
            )
        }
        return combineActionLabels(topViewLabels, topRecentPinnedLabels)
    }

    /**
     * 综合 4 组来源，对标签名称去重并叠加分值，返回 top 3。
     * 同名标签的分值在排序前累加。
     * 当 top3 中包含 AI 来源的标签时，打点上报。
     *
     * @param fileList 当前文件列表（用于 AI 标签识别）
     * @return top 3 推荐标签
     */
    fun getTopRecommendLabels(fileList: List<String>): List<FileLabel> {
        val start = System.currentTimeMillis()
        // buildFileLabels resets recommendLabels before refilling it, so each call of this method
        // replaces the AI entries from the previous file list.
        val aiLabels = buildFileLabels(fileList)
        val recentLabels = getTopUsedLabels()
        val fileLabels = getTopMappingLabels()
        val otherLabels = getTopOtherUserActionLabels()
        val result =
            mergeAllSources(
                aiLabels,
                recentLabels,
                fileLabels,
                otherLabels,
            )

        result.forEachIndexed { index, label ->
            LogUtils.verboseWithTag(DEBUG_TAG, "getTopRecommendLabels index = $index, label = $label")
        }
        LogUtils.verboseWithTag(DEBUG_TAG, "getTopRecommendLabels cost = ${System.currentTimeMillis() - start}")
        return result
    }

    // -- Source 合并与打点 --

    /**
     * 合并 4 组来源，按分数降序排序，取 top 3。
     * 打点：如果 top3 中有 AI 来源的标签，记录打点。
     */
    fun mergeAllSources(
        aiLabels: List<RecommendLabel>,
        usedLabels: List<RecommendLabel>,
        mappingLabels: List<RecommendLabel>,
        userActions: List<RecommendLabel>,
    ): List<FileLabel> {
        // 按 labelName 去重 + 叠分
        val all = mutableListOf<RecommendLabel>()
        // AI labels go in first so any later same-named entry adds onto the AI object itself,
        // which lets aiLabels.contains still match it after its score grows.
        mergeLabelScores(aiLabels, all)
        mergeLabelScores(usedLabels, all)
        mergeLabelScores(mappingLabels, all)
        mergeLabelScores(userActions, all)

        // 按叠分降序
        val sorted = all.sortedWith(ScoreComparator())

        // 取 top3
        val topRecommendLabels = sorted.take(3)
        var hasAiLabel : Boolean = false;
        val list = mutableListOf<FileLabel>()
        topRecommendLabels.forEachIndexed( {index: Int, label : RecommendLabel ->
            LogUtils.debugWithTag(
                DEBUG_TAG,
                "mergeAllSources TOP_3 = $index" + " - " + label
            )
            // labelId can be -1 for an AI name with no row; when no row is found, a placeholder
            // FileLabel with id -1 and only the name is returned instead.
            val dbLabel = FileLabelDbHelper.getLabelById(label.labelId)
            if (dbLabel != null) {
                list.add(dbLabel)
            } else {
                list.add(FileLabel(
                    id = -1L,
                    name = label.labelName
                ))
            }
            // Stops checking once one AI entry is found; contains uses data-class equality, which
            // non-AI entries fail because their source differs.
            if (hasAiLabel.not()) {
                hasAiLabel = aiLabels.contains(label)
            }
        })
        if (hasAiLabel) {
            // Sent at most once per call, and only when an AI-sourced label reaches the top three.
            StatisticsUtils.statisticsCommonEvent(MyApplication.context, "label_display_ai_label")
        }
        return list
    }

    /**
     * 合并查看/固定标签，标签按列表顺序拼接并按排名衰减。
     *
     * @param topViewLabels 查看量最高的标签列表
     * @param topRecentPinnedLabels 最近固定的标签列表
     * @return 两部分标签合并后的列表
     */
    fun combineActionLabels(
        topViewLabels: List<FileLabel>?,
        topRecentPinnedLabels: List<FileLabel>?
    ): List<RecommendLabel> {
        val alreadyReadyLabels = mutableListOf<RecommendLabel>()
        // Neither list is deduplicated here; a label present in both yields two entries that
        // mergeLabelScores later sums, for example both at rank 0 give 0.14 + 0.06 = 0.20.
        topViewLabels?.forEachIndexed { index, label ->
            alreadyReadyLabels.add(
                RecommendLabel(
                    label.id,
                    label.name ?: "",
                    0.14f * rankWeight(index),
                    SOURCE_SEARCH_BROWSE
                )
            )
        }
        topRecentPinnedLabels?.forEachIndexed { index, label ->
            alreadyReadyLabels.add(
                RecommendLabel(
                    label.id,
                    label.name ?: "",
                    0.06f * rankWeight(index),
                    SOURCE_VIEW_PINNED
                )
            )
        }
        return alreadyReadyLabels
    }

    companion object {
        private const val DEBUG_TAG = "Recommend"
        private const val TOP_N = 5

        /**
         * Source codes stored in RecommendLabel.source, matching the values listed on that class.
         */
        private const val SOURCE_AI = 0
        private const val SOURCE_RECENT = 1
        private const val SOURCE_LABEL_FILE = 2
        private const val SOURCE_SEARCH_BROWSE = 3
        private const val SOURCE_VIEW_PINNED = 4
    }
}
