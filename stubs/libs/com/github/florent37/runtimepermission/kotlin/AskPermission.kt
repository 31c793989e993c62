// Replacement of runtime-permission-kotlin's askPermission: only the members this app calls, written from its
// callers. Given no permissions, asks for those the manifest requests. Runs the accepted block at once when every
// permission is already granted; otherwise asks Android through an invisible fragment and then runs the accepted
// block or the onDeclined block.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.askPermission(vararg permissions: String, accepted: () -> Unit): PermissionRequest {
    val request = PermissionRequest(accepted)
    val asked = permissions.toList().ifEmpty {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.toList().orEmpty()
    }
    val missing = asked.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) {
        accepted()
    } else {
        val fragment = PermissionFragment()
        fragment.permissions = missing.toTypedArray()
        fragment.request = request
        supportFragmentManager.beginTransaction().add(fragment, "askPermission").commitAllowingStateLoss()
    }
    return request
}

class PermissionRequest internal constructor(internal val accepted: () -> Unit) {
    internal var declined: (() -> Unit)? = null

    fun onDeclined(block: () -> Unit): PermissionRequest = apply { declined = block }
}

class PermissionFragment : Fragment() {
    internal var permissions: Array<String> = emptyArray()
    internal var request: PermissionRequest? = null

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val r = request
        request = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        if (r != null) {
            if (permissions.all { result[it] == true }) r.accepted() else r.declined?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created after a configuration change without its caller: nothing to answer.
        if (request == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        else launcher.launch(permissions)
    }
}
