package uts.sdk.modules.xtfTencentloc

import io.dcloud.uts.UTSObject

/**
 * A fix of the location SDK, as fastjson writes its TencentLocation.
 */
open class IRootType(
    var provider: String? = null,
    var latitude: Number? = null,
    var longitude: Number? = null,
    var altitude: Number? = null,
    var accuracy: Number? = null,
    var bearing: Number? = null,
    var speed: Number? = null,
    var time: Number? = null,
    var extra: Extra? = null
) : UTSObject()
