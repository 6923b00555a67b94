/*
 * Copies the model, serial number, supported cables and supported modes out of an optional
 * Parameters object, using an empty string or an empty collection whenever the parameters or their
 * recorder info are null.
 */
package com.dalvevan.telecardian.client.models

data class DeviceInfo(val parameters: Parameters?) {
    val model: String
    val serial: String
    val supportedCables: ArrayList<Cable>
    val supportedModes: HashSet<Int>

    init {
        val recorderInfo = parameters?.recorderInfo
        model = recorderInfo?.modelIdStr ?: ""
        serial = recorderInfo?.serialNoStr ?: ""
        supportedCables = ArrayList(recorderInfo?.supportedCables ?: emptyList())
        supportedModes = HashSet(recorderInfo?.supportedModes ?: emptySet())
    }
}
