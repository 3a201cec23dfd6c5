package operate

import android.os.Bundle

private const val REQUEST_KEY_NAME = "operateInfo"

/**
 * Create operate request info.
 *
 * @return the operate request info.
 */
fun fromBundle(request: Bundle): OperateRequest {
    // A missing key gives null, which yields a default request with operateType -1.
    return parseOperateRequest(request.get(REQUEST_KEY_NAME))
}
