/*
 * Shows one memorabilia item passed in as a fragment argument, loading its image and message into
 * the layout and opening a zoom screen when the image is clicked. newInstance stores the item in
 * the arguments, onViewCreated reads it back and starts the view model's profile lookup, and the
 * click handler compares the item's owner with the view model's profileId to flag the zoom screen
 * as showing a public profile. When the zoom screen reports that the image was deleted,
 * onActivityResult triggers the activity's back handling.
 */
package com.briverix.theglorioussons.ui.main.collection.memorabilia.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.util.loadImage

class MemorabiliaDetailsFragment : BaseFragment<MemorabiliaDetailsViewModel>(MemorabiliaDetailsViewModel::class) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_memorabilia_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when there are no arguments or no item under the key; then nothing is bound and the
        // layout keeps its defaults.
        val memorabilia = arguments?.getParcelable<MemorabiliaModel>(EXTRA_MEMORABILIA)
        // profileId is read when the image is clicked, not here. A click before the profile loads
        // sees null, so isPublicProfile is true for any non-null ownerId.
        viewModel.init()
        memorabilia?.let {
            // A null path skips both the image load and the click handler, but the message is
            // still set below.
            it.path?.let { path ->
                requireView().findViewById<ImageView>(R.id.imageMemorabiliaDetails).loadImage(requireContext(), path, null)
                requireView().findViewById<ImageView>(R.id.imageMemorabiliaDetails).setOnClickListener { imageView ->
                    val activity: Activity = requireActivity()
                    // Only open the zoom screen with a shared-element transition when one is set
                    ViewCompat.getTransitionName(imageView)?.let { transitionName ->
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, transitionName).toBundle()
                        // The request code is what lets onActivityResult recognise this screen's
                        // result.
                        startActivityForResult(
                            ImageZoomActivity.getStartIntent(
                                requireActivity(),
                                path,
                                null,
                                ImageZoomActivity.ImageZoomConfig(
                                    isMemorabilia = true,
                                    publicProfileId = it.ownerId,
                                    isPublicProfile = it.ownerId != viewModel.profileId
                                )
                            ),
                            ImageZoomActivity.WAS_DELETED_REQUEST_CODE,
                            options
                        )
                    }
                }
            }
            // The outer memorabilia is used here; inside the let it is already known to be
            // non-null.
            requireView().findViewById<TextView>(R.id.textMemorabiliaDetails).text = memorabilia.message
        }
    }

    /** ************************************************************************************************
     * Companion object
     *************************************************************************************************** */

    companion object {

        private const val EXTRA_BITMAP = "com.briverix.theglorioussons.ui.main.collection.memorabilia.detail.MemorabiliaDetailsFragment.EXTRA_BITMAP"
        private const val EXTRA_MEMORABILIA = "com.briverix.theglorioussons.ui.main.collection.memorabilia.detail.MemorabiliaDetailsFragment.EXTRA_MEMORABILIA"

        /**
         * This is the way to pass the item in: onViewCreated only reads it from the arguments
         * under EXTRA_MEMORABILIA.
         */
        fun newInstance(memorabilia: MemorabiliaModel): MemorabiliaDetailsFragment {
            return MemorabiliaDetailsFragment().apply {
                arguments = bundleOf(
                    EXTRA_MEMORABILIA to memorabilia
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode == ImageZoomActivity.WAS_DELETED_REQUEST_CODE) {
            data?.let {
                // Missing result data or a missing extra counts as not deleted, so the screen
                // stays open.
                if (it.getBooleanExtra(ImageZoomActivity.EXTRA_WAS_IMAGE_DELETED, false)) {
                    requireActivity().onBackPressed()
                }
            }
        }
    }
}
