/*
 * Callback that PermissionListAdapter calls with the package behind a tapped row.
 */
package com.ixvavan.cameraprivacycontrol.adapter

import android.content.pm.PackageInfo

interface EntryClickListener {

    fun entryClicked(pkg: PackageInfo)
}
