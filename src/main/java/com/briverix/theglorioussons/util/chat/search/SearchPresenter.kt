/*
 * Runs asynchronous user searches against one index of the search client and hands the matching
 * users to a callback. A caller may set the current username first so that this user is dropped
 * from the results. The filter reads that field when the response arrives, so a later change also
 * affects searches still in flight. On failure the error is only logged, and the callback is never
 * invoked.
 */
package com.briverix.theglorioussons.util.chat.search

import android.util.Log

import com.algolia.search.saas.AlgoliaException
import com.algolia.search.saas.Client
import com.algolia.search.saas.CompletionHandler
import com.algolia.search.saas.Query
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.data.GsonUtils

import org.json.JSONObject

class SearchPresenter(
    private val searchClient: Client,
    private val gsonUtils: GsonUtils
) {

    /**
     * Stays null until setCurrentUsername is called. While it is null, the filter removes only
     * hits whose username is also null.
     */
    private var currentUsername: String? = null

    fun setCurrentUsername(username: String?) {
        currentUsername = username
    }

    fun search(queryText: String, searchResultCallback: (List<UserSearchResponse>) -> Unit) {
        val searchIndex = searchClient.getIndex(ALGOLIA_INDEX)
        searchIndex.searchAsync(createSearchQuery(queryText), object : CompletionHandler {
            override fun requestCompleted(jsonObject: JSONObject?, exception: AlgoliaException?) {
                if (exception != null) {
                    Log.e(SearchPresenter::class.java.simpleName, exception.toString())
                } else {
                    // The parsed list is copied into a mutable list so that removeIf can drop
                    // every hit with the current username, not just the first one.
                    searchResultCallback(
                        gsonUtils.getUserSearchList(jsonObject).toMutableList()
                            .apply {
                                removeIf { it.username == currentUsername }
                            }
                    )
                }
            }
        })
    }

    private fun createSearchQuery(queryText: String): Query {
        return Query(queryText).apply {
            // Each hit is limited to these six attributes and to at most 50 hits. Only that first
            // page is ever requested, so any further matches are never returned.
            setAttributesToRetrieve(NAME, EMAIL, USERNAME, PHOTO, OBJECT_ID, VERIFIED)
            setHitsPerPage(SEARCH_HITS_PER_PAGE)
        }
    }

    companion object {
        private const val ALGOLIA_INDEX = "sample-artist"
        private const val EMAIL = "email"
        private const val NAME = "name"
        private const val USERNAME = "username"
        private const val PHOTO = "photo"
        private const val VERIFIED = "verified"
        private const val OBJECT_ID = "objectID"
        private const val SEARCH_HITS_PER_PAGE = 50
    }
}
