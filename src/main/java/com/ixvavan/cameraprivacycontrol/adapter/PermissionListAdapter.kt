/*
 * Binds an array of installed packages to RecyclerView rows, showing each package's name, label
 * and icon, plus a marker when it holds the camera permission. A tapped row goes to the
 * EntryClickListener with that row's PackageInfo. The array is read by position and its length is
 * the item count, so the list stays fixed for the adapter's lifetime.
 */
package com.ixvavan.cameraprivacycontrol.adapter

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.manager.PermissionManager

class PermissionListAdapter(private val context: Context, private val myDataset: Array<PackageInfo>, private val clickListener: EntryClickListener) :
        RecyclerView.Adapter<PermissionListAdapter.MyViewHolder>() {

    class MyViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): PermissionListAdapter.MyViewHolder {
        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.permission_list_entry, parent, false) as ConstraintLayout

        return MyViewHolder(layout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]

        val layout = holder.layout.findViewById<ConstraintLayout>(R.id.permission_list_entry)
        // Set on every bind, so a recycled row drops the listener of the package it showed before.
        layout.setOnClickListener { clickListener.entryClicked(item)}

        val viewPackage  = holder.layout.findViewById<TextView>(R.id.permission_list_entry_package_textView)
        viewPackage.text = item.packageName

        val viewName  = holder.layout.findViewById<TextView>(R.id.permission_list_entry_name_textView)
        viewName.text = item.applicationInfo.loadLabel(context.packageManager).toString()

        val permIcon = holder.layout.findViewById<ImageView>(R.id.permission_list_entry_icon)
        val permCameraMic  = holder.layout.findViewById<ImageView>(R.id.perm_camera_mic_imageView)

        // INVISIBLE, not GONE, keeps the row's layout the same whether or not the marker shows.
        permCameraMic.visibility = if (PermissionManager.checkPermissionGranted(context, Manifest.permission.CAMERA, item.packageName)) {
            View.VISIBLE

        } else {
            View.INVISIBLE
        }

        // If the package was removed after the list was built, the lookup throws
        // NameNotFoundException, and a recycled row then keeps the icon it last showed.
        try {
            permIcon.setImageDrawable(context.packageManager.getApplicationIcon(item.packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun getItemCount() = myDataset.size

}
