package remote.device2

/**
 * Status, progress, errorCode, size and type default to -1 rather than 0, so 0 remains a real
 * value. Task times default to 0.
 */
class TransferTask {
/**
 * 任务id
 */
var taskId: String? = null
/**
 * 标题
 */
var title:String = ""
/**
 * 副标题
 */
var subtitle:String = ""
/**
 * 任务对应的文件/文件夹路径
 */
var path:String = ""
/**
 * 缩略图路径
 */
var thumbnailPath:String? = null
/**
 * 任务创建时间
 */
var createdTime:Long = 0
/**
 * 更新时间
 */
var modifiedTime:Long = 0

/**
 * 任务开始时间
 */
var startTime:Long = 0

/**
 * 任务结束时间
 */
var endTime:Long = 0

/**
 * 是否已经结束
 */
var finished:Boolean = false

/**
 * 任务状态
 */
var status:Int = -1

/**
 * 进度
 */
var progress:Int = -1

/**
 * 错误码
 */
var errorCode:Int = -1

/**
 * 文件大小
 */
var size:Long = -1

/**
 * 任务类型
 */
var type:Int = -1

/**
 * Whether the task is the device's "recently used" marker folder (subtitle RECENT_USE_DIR), a
 * shortcut of the device's own file list rather than a file the device holds.
 */
fun isExcluded(): Boolean = subtitle == "RECENT_USE_DIR"
}
