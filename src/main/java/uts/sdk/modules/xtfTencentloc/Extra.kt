/*
 * Carries nullable empty, parcelled and size fields as a UTS object.
 */
package uts.sdk.modules.xtfTencentloc

import io.dcloud.uts.UTSObject

public open class Extra(
    open var empty: Boolean? = null,
    open var parcelled: Boolean? = null,
    open var size: Number? = null
) : UTSObject()
