package app.recommend.label

/**
 * 带来源标识的推荐标签。
 *
 * @param labelId 数据库中的标签 ID
 * @param labelName 标签名称
 * @param score 推荐分值
 * @param source 来源：0=AI, 1=近期使用, 2=标签文件, 3=搜索浏览, 4=查看/固定
 */
data class RecommendLabel(
    val labelId: Long,
    val labelName: String,
    var score: Float,
    val source: Int,
)
