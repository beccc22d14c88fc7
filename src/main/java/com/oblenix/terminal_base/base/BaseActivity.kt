/*
 * A base screen applies the app theme, checks a fixed permission list, sets the subclass layout
 * and runs initData then initView at once if every listed permission is held. Otherwise it
 * requests four permissions with code 100. The system result goes through EasyPermissions, which
 * calls onPermissionsGranted to run the same two init steps on the main thread, or
 * onPermissionsDenied to show toasts and possibly a settings dialog.
 */
package com.oblenix.terminal_base.base

import android.Manifest
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.oblenix.terminal_base.R
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

abstract class BaseActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies before the window is built.
        this.setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        val bo = checkPermissions()
        // The layout is set whether or not permissions are held, so the subclass's init steps can
        // reach its views when they run later from the grant callback.
        setContentView(layoutId())
        if (bo) {
            initData()
            initView()
        }
    }

    abstract fun initData()

    abstract fun layoutId(): Int

    abstract fun initView()

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns true only when every permission in the checked list is already held; the request
     * below asks for a smaller set.
     */
    fun checkPermissions(): Boolean {
        // 检查所需要的权限，缺少时请求相机、读写存储和手机状态权限
        val per = EasyPermissions.hasPermissions(this,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.GET_TASKS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_LOGS,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
        )
        if (!per) {
            EasyPermissions.requestPermissions(this,
                "需要相机，读写内存卡权限",
                100, //请求码
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE
            )
        }
        // Reports the state before any request, so a later grant reaches initData and initView
        // through the callback.
        return per
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing the result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.i("EasyPermissions", "获取成功的权限$perms")
        CoroutinesUtils.mainThread {
            initData()
            initView()
        }

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Toast.makeText(this, "再无相关权限，部分功能可能无法使用", Toast.LENGTH_SHORT).show()
        val builder =
            StringBuffer()
        for (per in perms) {
            builder.append(per)
            builder.append("\n")
        }
        // Removes the trailing newline, so perms A and B give "A\nB\n", which becomes "A\nB"; an
        // empty list is left as it is.
        if (builder.isNotEmpty()) {
            builder.replace(builder.length - 1, builder.length, "")
        }
        //处理权限名字字符串
        if (EasyPermissions.somePermissionPermanentlyDenied(
                this,
                perms
            )
        ) {
            Toast.makeText(
                this,
                "已拒绝权限" + builder + "并不再询问",
                Toast.LENGTH_SHORT
            ).show()
            // The dialog offers to open the app's system settings, where permanently denied
            // permissions can still be granted.
            AppSettingsDialog.Builder(this)
                .setRationale("此功能需要" + builder + "权限，否则无法正常使用，是否打开设置")
                .setPositiveButton("好")
                .setNegativeButton("不行")
                .build()
                .show()
        }
    }

}
