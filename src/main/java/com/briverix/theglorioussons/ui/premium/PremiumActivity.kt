package com.briverix.theglorioussons.ui.premium

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.activity_premium.*

/**
 * Opened by LoginActivity when the app requires a subscription and the signed-in user holds no
 * active entitlement: it shows what a subscription gives, and lets the user log out.
 */
class PremiumActivity : BaseViewModelActivity<PremiumViewModel>(PremiumViewModel::class) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        premiumLogoutButton.setOnClickListener { viewModel.logout() }
        observeSectionsLiveData()
        observeSectionsFailureLiveData()
        observeLogoutLiveData()
        viewModel.getSections()
    }

    private fun observeSectionsLiveData() {
        viewModel.sectionsLiveData.observeNonNull(this) { sections ->
            premiumProgressBar.visibility = View.GONE
            // Rebinding replaces the sections shown before.
            premiumSectionsContainer.removeAllViews()
            sections.forEach { (section, items) ->
                premiumSectionsContainer.addView(
                    SectionItemView(this).apply { setSectionItem(section, items) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
        }
    }

    private fun observeSectionsFailureLiveData() {
        viewModel.sectionsFailureLiveData.observeNonNull(this) {
            premiumProgressBar.visibility = View.GONE
            premiumFailureTextView.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun observeLogoutLiveData() {
        viewModel.logoutLiveData.observeNonNull(this) {
            // A new task, so back from the login screen does not return here.
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
