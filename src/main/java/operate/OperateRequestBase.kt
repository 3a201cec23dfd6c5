package operate

/**
 * A request handed to the file service; the id names it for the reply and for cancelling.
 */
abstract class OperateRequestBase {
    var requestId: String? = null
}
