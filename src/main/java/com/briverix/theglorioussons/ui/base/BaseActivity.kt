/*
 * Base for the app's activities: it locks the screen to portrait on creation unless rotation is
 * allowed. It also gives subclasses one helper that hides the keyboard and replaces the fragment
 * in a container.
 */
package com.briverix.theglorioussons.ui.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.hideKeyboard

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ALLOW_ROTATE = "EXTRA_ALLOW_ROTATE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is forced only when the saved state does not carry EXTRA_ALLOW_ROTATE as true
        // and the allow_rotate resource is also false. A null bundle counts as not allowed.
        if (savedInstanceState?.getBoolean(EXTRA_ALLOW_ROTATE, false) != true &&
                !resources.getBoolean(R.bool.allow_rotate)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    protected fun switchFragment(
        fragment: Fragment,
        container: Int,
        addToBackStack: Boolean,
        fragmentId: String = "",
        shouldSwitch: Boolean = true
    ) {
        val fragmentManager = supportFragmentManager
        // With shouldSwitch false the call does nothing, not even hiding the keyboard.
        if (shouldSwitch) {
            hideKeyboard()

            // The check below compares by class only, so a new instance of the already shown
            // fragment's class is dropped, whatever its arguments.
            val currentFragment = fragmentManager.findFragmentById(container)

            // Skip the transaction when a fragment of the same class is already shown
            if (!fragment.javaClass.isInstance(currentFragment)) {
                if (addToBackStack) {
                    supportFragmentManager.beginTransaction().replace(container, fragment, fragmentId).commit()
                } else {
                    supportFragmentManager.beginTransaction().replace(container, fragment).commit()
                }
            }
        }
    }
}
