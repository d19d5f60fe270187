/*
 * Loads a live event's streaming channel details with the stored user's auth key and turns them
 * into a playable media model built from the event and its HLS source. Results reach the screen as
 * one-shot LiveData events for channel details, media, the purchase product id and the payment
 * outcome. onInit must run first, because the payment methods read the event it stores. After a
 * purchase, onPurchaseUpdate posts loading and onPaymentDone re-fetches the details. It then asks
 * a cloud function to grant access, and on status 200 publishes payment success followed by the
 * media.
 */
package com.briverix.theglorioussons.ui.main.event.detail

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briverix.theglorioussons.data.GenericError
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelDetails
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch

class EventDetailsViewModel(
    private val videoStreamingRepository: VideoStreamingRepository,
    private val tikiUserPref: TikiUserPref,
) : BaseViewModel() {

    /**
     * Set only by onInit; onPaymentButtonClicked and onPaymentDone throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var eventModel: EventModel
    /**
     * Null until details load or after a null fetch; onOpenLiveEvent posts success with whatever
     * value this holds, null included.
     */
    private var media: MediaModel? = null

    private var channelStreamingDetails: VideoStreamingChannelDetails? = null

    /**
     * Receives the fetched details, or null when the repository returned none.
     */
    val channelDetailsLiveData = MutableLiveData<SingleEvent<VideoStreamingChannelDetails?>>()

    private val priceTierMutableLiveData = MutableLiveData<SingleEvent<String>>()
    val priceTierLiveData: LiveData<SingleEvent<String>> = priceTierMutableLiveData

    private val mediaMutableLiveData = MutableLiveData<SingleEvent<Outcome<MediaModel?>>>()
    val mediaLiveData: LiveData<SingleEvent<Outcome<MediaModel?>>> = mediaMutableLiveData

    private val paymentSuccessMutableLiveData = MutableLiveData<SingleEvent<Outcome<Boolean>>>()
    val paymentSuccessLiveData: LiveData<SingleEvent<Outcome<Boolean>>> = paymentSuccessMutableLiveData

    fun onInit(eventModel: EventModel) {
        this.eventModel = eventModel
        // Loading is posted before the auth check. A successful fetch reports through
        // channelDetailsLiveData, and mediaLiveData only gets the media when onOpenLiveEvent is
        // called.
        mediaMutableLiveData.postValue(SingleEvent(Outcome.loading(true)))

        val tikiUser = tikiUserPref.getTikiUser()

        // With no stored user or no auth key, the else branch posts a failure whose code and
        // message are both null.
        if (tikiUser?.authKey != null) {
            Log.d(EventDetailsViewModel::class.java.simpleName, "fetching")

            getVideoStreamingChannelDetails(
                eventId = eventModel.tikiChannelId.toInt(),
                authKey = tikiUser.authKey,
                onSuccess = { chd ->
                    Log.d(EventDetailsViewModel::class.java.simpleName, "chd = $chd")
                    if (chd != null) {
                        channelStreamingDetails = chd
                        // The HLS URL falls back to an empty string when the source or its hls
                        // field is null.
                        media = MediaModel(
                            null,
                            eventModel.date,
                            eventModel.photo,
                            null,
                            eventModel.description,
                            eventModel.name,
                            "3",
                            null,
                            null,
                            chd.videoStreamingSource?.hls ?: ""
                        )
                    } else {
                        // Clears earlier results so a later onOpenLiveEvent posts success with
                        // null rather than stale media.
                        channelStreamingDetails = null
                        media = null
                    }
                    channelDetailsLiveData.postValue(SingleEvent(channelStreamingDetails))

                },
                onFailure = { code, message ->
                    Log.e(EventDetailsViewModel::class.java.simpleName, "$code: $message")
                    mediaMutableLiveData.postValue(SingleEvent(Outcome.failure(EventDetailsError(code, message))))
                }
            )
        } else {
            mediaMutableLiveData.postValue(SingleEvent(Outcome.failure(EventDetailsError(null, null))))
        }
    }

    fun onOpenLiveEvent() {
        mediaMutableLiveData.postValue(SingleEvent(Outcome.success(media)))
    }

    fun onPaymentButtonClicked() {
        // Maps the event's tier to a product id, e.g. tier 2 gives "live_video_2", while 0, 3 or
        // any other value gives "live_video_3".
        priceTierMutableLiveData.postValue(SingleEvent(
            when (eventModel.priceTier) {
                1L -> LIVE_VIDEO_1
                2L -> LIVE_VIDEO_2
                else -> LIVE_VIDEO_3
            }
        ))
    }
    /**
     * Marks the payment as in progress; onPaymentDone later replaces this with success or failure.
     */
    fun onPurchaseUpdate() {
        paymentSuccessMutableLiveData.postValue(SingleEvent(Outcome.loading(true)))
    }

    fun onPaymentDone() {
        // Without a stored user this returns silently, so no payment outcome follows the loading
        // state.
        val tikiUser = tikiUserPref.getTikiUser() ?: return
        // A null fetch result has already been reported on mediaLiveData through onFailure, and
        // the launch ends without posting a payment outcome.
        viewModelScope.launch {
            // get it, again to validate on grant tiki user.
            val vscd = videoStreamingRepository.getVideoStreamingChannelDetails(
                eventModel.tikiChannelId.toInt(),
                tikiUser.authKey,
                onFailure = { code, message ->
                    Log.e(EventDetailsViewModel::class.java.simpleName, "$code: $message")
                    mediaMutableLiveData.postValue(
                        SingleEvent(Outcome.failure(EventDetailsError(code, message))))
                }
            ) ?: return@launch
            // Both ids are sent as strings to the callable function.
            grantPermissionTikiUser(
                tikiUser.id.toString(),
                eventModel.tikiChannelId.toString()
            ).addOnCompleteListener { grantStatus ->
                if (grantStatus.isSuccessful &&
                    grantStatus.result != null &&
                    grantStatus.result == 200) {
                    // Only a completed task with status 200 commits the freshly fetched details as
                    // the current state.
                    channelStreamingDetails = vscd
                    media = MediaModel(
                        null,
                        eventModel.date,
                        eventModel.photo,
                        null,
                        eventModel.description,
                        eventModel.name,
                        "3",
                        null,
                        null,
                        vscd.videoStreamingSource?.hls ?: ""
                    )
                    // Payment success is posted before onOpenLiveEvent, so observers see it ahead
                    // of the media success.
                    paymentSuccessMutableLiveData.postValue(SingleEvent(Outcome.success(true)))
                    onOpenLiveEvent()
                } else {
                    // The code is always null; the message is the task's exception message, or
                    // null when the function answered with a status other than 200.
                    paymentSuccessMutableLiveData.postValue(SingleEvent(Outcome.failure(EventDetailsError(null, grantStatus.exception?.message))))
                }
            }
        }
    }

    /**
     * @param userId tiki user id.
     * @return grant status number if 200 is successful otherwise failed
     */
    private fun grantPermissionTikiUser(userId: String, channelId: String): Task<Int> {
        // Uses the callable functions instance of the default Firebase app.
        val functions = Firebase.functions

        val data = hashMapOf(
            "user_id" to userId,
            "channel_id" to channelId
        )

        // Reading task.result throws if the call failed, and getValue throws if "status" is
        // absent. Either exception fails the continuation task, which then reaches the caller with
        // isSuccessful false.
        return functions
            .getHttpsCallable("tikiGrantPermission")
            .call(data)
            .continueWith{ task ->
                val result = task.result?.data as HashMap<String, String>
                result.getValue("status") as Int
            }
    }

    private fun getVideoStreamingChannelDetails(
        eventId: Int,
        authKey: String,
        onSuccess: (VideoStreamingChannelDetails?) -> Unit,
        onFailure: (Int?, String?) -> Unit
        ) {
        // onSuccess runs after every fetch with the returned value, null included, whether or not
        // onFailure was called.
        viewModelScope.launch {
            Log.d(EventDetailsViewModel::class.java.simpleName, "call getVideoStreamingChannelDetails $eventId")
            val vscd = videoStreamingRepository.getVideoStreamingChannelDetails(
                channelId = eventId,
                authKey = authKey,
                onFailure = onFailure
            )
            onSuccess(vscd)
        }
    }

    /**
     * Carried by Outcome.failure; code and message are both null for a missing user or auth key
     * and for a failed grant's code.
     */
    data class EventDetailsError(val code: Int?, val message: String?) : GenericError

    /**
     * Product ids chosen by onPaymentButtonClicked from the event's price tier.
     */
    companion object {
        private const val LIVE_VIDEO_1: String = "live_video"
        private const val LIVE_VIDEO_2: String = "live_video_2"
        private const val LIVE_VIDEO_3: String = "live_video_3"
    }
}
