/*
 * Outcome code plus description, serialized with Gson under the JSON names value and description.
 * Equality, hashing and toString are overridden, and two results are equal whenever their codes
 * match. The companion holds one shared instance per outcome, and its factory methods return those
 * instances rather than new objects.
 */
package app.fileops.operate

import com.google.gson.annotations.SerializedName

data class OperateResult(
    @SerializedName(value = "value")
    val code: Int, @SerializedName(value = "description")
    private val description: String
) {

    /**
     * The description is ignored, so OperateResult(200, "x") equals OK; hashCode must stay
     * code-only to match.
     */
    override fun equals(other: Any?): Boolean {
        return other is OperateResult && other.code == this.code
    }

    override fun hashCode(): Int {
        return this.code.hashCode()
    }

    /**
     * For example, OK prints as "200 OK".
     */
    override fun toString(): String {
        return "$code $description"
    }


    /**
     * Codes group by range: 1xx for no-op, invalid input or partial failure; 200 for success; 3xx
     * for failure, cancellation or invalid delete options; 4xx for directory creation; 504 for the
     * recycle directory.
     */
    companion object {
        // 未执行
        val DO_NOTHING = OperateResult(100, "Do Nothing")

        // 无效的源文件
        val INVALID_SOURCE_FILE_INFO = OperateResult(101, "Invalid Source File Info")

        // 无效的目标文件
        val INVALID_TARGET_FILE_INFO = OperateResult(102, "Invalid Target File Info")

        // 目标目录是源目录
        val SAME_OPERATION_DIR = OperateResult(103, "Same Operation Directory")

        // 无效操作
        val INVALID_OPERATION = OperateResult(104, "Invalid Operation")

        // 文件不存在
        val FILE_NOT_EXIST = OperateResult(105, "File Not Exist")

        // 空间不足
        val NOT_ENOUGH_SPACE = OperateResult(106, "Not Enough Space")

        // 部分文件操作失败
        val PART_OF_FILE_OPERATE_FAILURE = OperateResult(107, "Part of File Operate Failure")

        // 成功
        val OK = OperateResult(200, "OK")

        // 操作失败
        val OPERATE_FAILURE = OperateResult(300, "Operate Failure")

        // 操作已取消
        val OPERATE_CANCELLED = OperateResult(301, "Operate Cancelled")

        // 删除选项无效
        val DELETE_OPTIONS_INVALID = OperateResult(302, "Delete Options Invalid")

        // 新建文件夹失败 / 文件夹已存在
        val CREATE_DIR_FAILED = OperateResult(400, "Create Dir Failed")
        /**
         * No factory method returns this or CREATE_DIR_FAILED, so callers use the fields directly.
         */
        val CREATE_DIR_EXISTS = OperateResult(401, "Create Dir Exists")


        // 回收站目录异常
        val RECYCLE_DIR_ERROR = OperateResult(504, "Recycle Dir Error")

        /**
         * Only ok carries JvmStatic; from Java, the other factories are reached through
         * OperateResult.Companion.
         */
        @JvmStatic
        fun ok(): OperateResult {
            return OK
        }

        fun fileNotExist(): OperateResult {
            return FILE_NOT_EXIST
        }

        fun invalidSourceFileInfo(): OperateResult {
            return INVALID_SOURCE_FILE_INFO
        }

        fun invalidTargetFileInfo(): OperateResult {
            return INVALID_TARGET_FILE_INFO
        }

        fun sameOperationDirectory(): OperateResult {
            return SAME_OPERATION_DIR
        }

        fun notEnoughSpace(): OperateResult {
            return NOT_ENOUGH_SPACE
        }

        fun doNothing(): OperateResult {
            return DO_NOTHING
        }

        fun partOfFileOperateFailure(): OperateResult {
            return PART_OF_FILE_OPERATE_FAILURE
        }

        fun operateFailure(): OperateResult {
            return OPERATE_FAILURE
        }

        fun operateCancelled(): OperateResult {
            return OPERATE_CANCELLED
        }

        fun recycleDirError(): OperateResult {
            return RECYCLE_DIR_ERROR
        }

        fun invalidOperation(): OperateResult {
            return INVALID_OPERATION
        }

        fun deleteOptionsInvalid(): OperateResult {
            return DELETE_OPTIONS_INVALID
        }
    }
}
