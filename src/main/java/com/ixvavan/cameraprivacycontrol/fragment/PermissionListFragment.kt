package com.ixvavan.cameraprivacycontrol.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.adapter.EntryClickListener
import com.ixvavan.cameraprivacycontrol.adapter.PermissionListAdapter
import com.ixvavan.cameraprivacycontrol.manager.AppManager
import com.ixvavan.cameraprivacycontrol.manager.PermissionManager

/**
 * A fragment which displays the installed apps which have the CAMERA permission and opens
 * the settings of an app when its entry is clicked
 */
class PermissionListFragment: Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: PermissionListAdapter
    private lateinit var viewManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.permission_list_fragment, container, false)

        viewManager = LinearLayoutManager(activity as Context)

        // The list is built once per view creation. Apps installed or removed afterwards appear
        // only when the view is recreated.
        val installedApps =
            PermissionManager.getInstalledAppsByPermissions(activity as Context, listOf(Manifest.permission.CAMERA))

        // Each entry click opens the system settings for that package, where its camera permission
        // can be changed.
        viewAdapter = PermissionListAdapter(activity as Context, installedApps.toTypedArray(), object : EntryClickListener {
            override fun entryClicked(pkg: PackageInfo) {
                AppManager.openAppSettings(activity as Activity, pkg.packageName)
            }
        })

        // setHasFixedSize fits here because the item array never changes after the adapter is
        // created.
        recyclerView = view!!.findViewById<RecyclerView>(R.id.permission_list_recyclerview).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify the viewAdapter
            adapter = viewAdapter
        }

        return view
    }

}
