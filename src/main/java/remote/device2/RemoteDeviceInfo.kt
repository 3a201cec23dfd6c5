/*
 * Mutable holder for one remote device, compared and hashed over every field, so two instances
 * with equal values match in sets and maps. Because all fields are var, changing one while the
 * object is a hash key changes its hash.
 */
package remote.device2

class RemoteDeviceInfo(
    var deviceId: String? = "",
    var deviceName: String? = "",
    var deviceStatus: Int = 0,
    var deviceType: Int = 0,
    var sameAccount: Int = 0,
    var deviceCode: String? = ""
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteDeviceInfo) return false

        if (deviceId != other.deviceId) return false
        if (deviceName != other.deviceName) return false
        if (deviceStatus != other.deviceStatus) return false
        if (deviceType != other.deviceType) return false
        if (sameAccount != other.sameAccount) return false
        if (deviceCode != other.deviceCode) return false

        return true
    }

    override fun hashCode(): Int {
        // hashCode on a nullable String gives 0 for null, so a null field is allowed and hashes
        // differently from an empty string; each later field is folded in as 31 times the running
        // result plus its hash.
        var result = deviceId.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + Integer.hashCode(deviceStatus)
        result = 31 * result + Integer.hashCode(deviceType)
        result = 31 * result + Integer.hashCode(sameAccount)
        result = 31 * result + deviceCode.hashCode()
        return result
    }

    override fun toString(): String {
        return "RemoteDeviceInfo(deviceId=$deviceId, deviceName=$deviceName, deviceStatus=$deviceStatus, deviceType=$deviceType, sameAccount=$sameAccount, deviceCode=$deviceCode)"
    }
}
