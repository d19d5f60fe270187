/*
 * Shows a QR image as tall as two thirds of the screen width, which the view model generates, with
 * a progress bar until the bitmap arrives. In onViewCreated the fragment hides the host
 * ProfileActivity's toolbar text button, sizes the QR view, asks the view model for a QR of that
 * height, then starts its observers. When the view model reports that login data is missing, it
 * opens LoginActivity and closes the host. If the host is not an AppCompatActivity, no QR is
 * requested and the progress bar is never shown.
 */
package com.briverix.theglorioussons.ui.profile.passbook

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivityController
import com.briverix.theglorioussons.util.getScreenWidth
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_passbook.view.*

class PassbookFragment : BaseFragment<PassbookViewModel>(PassbookViewModel::class) {

    // Null when the host is not a ProfileActivity, so the toolbar call below is skipped.
    private var profileActivityViewController: ProfileActivityController.View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_passbook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profileActivityViewController = activity as? ProfileActivity
        profileActivityViewController?.setToolbarTextButtonVisibility(false)

        initQrLayout()
        observeLiveData()
    }

    private fun initQrLayout() {
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.let {
            // A 1080 px wide screen gives 1080 / 1.5 = 720 px, and toInt truncates, so 1000 px
            // gives 666.
            val qrHeight = (getScreenWidth(it) / QR_SIZE_SCREEN_WIDTH_DIVISOR).toInt()
            val qrImageView = view!!.qrImageView
            qrImageView.layoutParams = qrImageView.layoutParams.apply {
                height = qrHeight
            }
            view!!.qrImageView.invalidate()
            // The progress bar is shown here and hidden only once the QR bitmap is observed.
            loading(true)
            viewModel.generateQR(qrHeight)
        }
    }

    private fun observeLiveData() {
        observeQrGenerationLiveData()
        observeNoLoginDataAvailableLiveData()
    }

    private fun observeQrGenerationLiveData() {
        observeNonNull(viewModel.qrGenerationLiveData, this) {
            view!!.qrImageView.setImageBitmap(it)
            loading(false)
        }
    }

    private fun observeNoLoginDataAvailableLiveData() {
        observeNonNull(viewModel.loginDataNotAvailableLiveData, this) {
            // Only a true value redirects; false is ignored.
            if (it == true) {
                startActivity(Intent(activity, LoginActivity::class.java))
                // Closing the host keeps Back from returning to a passbook with no login data.
                activity?.finish()
            }
        }
    }

    private fun loading(isLoading: Boolean) {
        view!!.qrProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * A larger divisor gives a smaller QR; 1.5 makes it two thirds of the screen width.
         */
        private const val QR_SIZE_SCREEN_WIDTH_DIVISOR = 1.5
    }
}
