package operate

import app.fileops.operate.OperateResult

/**
 * Base class for Result to define the parameters.
 *
 * @param isSuccess parameter is True if operation is successful.
 * @param statusCode the status code of the operation.
 * @param description Description.
 */
data class OperationResult(
    val isSuccess: Boolean,
    val statusCode: OperateResult = OperateResult.DO_NOTHING,
    val description: String = ""
) : BaseResult() {
    /**
     * Replaces the generated data-class string only; equals, hashCode and copy still use all three
     * properties.
     */
    override fun toString(): String {
        return "[Operation Result: success = $isSuccess - stateCode = $statusCode - Description = $description]"
    }
}
