/*
 * Receives device admin events as plain strings from registered listeners' service.
 */
package com.ixvavan.cameraprivacycontrol.manager

interface iDeviceAdminManagerEventListener {

    fun onDeviceAdminEvent(event: String)
}
