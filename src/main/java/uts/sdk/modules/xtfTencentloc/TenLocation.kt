/*
 * Result passed to OnLocListener; state is true and locaton set only on success.
 */
package uts.sdk.modules.xtfTencentloc

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TenLocation(
    @JsonNotNull
    var state: Boolean = false,
    var error: Number? = null,
    var reason: String? = null,
    var locaton: IRootType? = null
) : UTSObject()
