/*
 * Scans the installed packages and keeps those that request or declare any of the given permission
 * names. It can also check whether one package has been granted a permission.
 */
package com.ixvavan.cameraprivacycontrol.manager

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class PermissionManager {

    companion object {

        fun getInstalledAppsByPermissions(context: Context, permissions: List<String>): List<PackageInfo> {

            val result = mutableListOf<PackageInfo>()
            val installedApps = context.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            installedApps.forEach { pkgInfo ->
                pkgInfo.requestedPermissions?.forEach {
                    // A package is added only once, even when it matches several permissions,
                    // because the result is checked with contains first.
                    if (permissions.contains(it) && !result.contains(pkgInfo)) {
                        result.add(pkgInfo)
                    }
                }

                // This also keeps packages that define the permission themselves, not only those
                // that ask for it.
                pkgInfo.permissions?.map { it.name }?.forEach {
                    if (permissions.contains(it) && !result.contains(pkgInfo)) {
                        result.add(pkgInfo)
                    }
                }
            }

            return result
        }

        fun checkPermissionGranted(context: Context, permission: String, pkgName: String): Boolean {
            return context.packageManager.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED
        }

    }

}
