/*
 * Callback interface through which location results, successful or failed, are delivered.
 */
package uts.sdk.modules.xtfTencentloc

interface OnLocListener {
    fun onRecvice(loc: TenLocation)
}
