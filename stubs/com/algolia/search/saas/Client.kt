// Stand-in for the Algolia search client v3 (algoliasearch-android): the hosted search service
// cannot be reached. Every index holds the user records made, at search time, from the Firestore
// stand-in's "profiles" collection (objectID = document id, name, username, email, photo,
// verified). A record matches when each word of the query is found, ignoring case, in its name,
// username or e-mail; an empty query matches every record. Results come on the main looper.
package com.algolia.search.saas

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class Client(applicationID: String, apiKey: String) {
    fun getIndex(indexName: String): Index = Index(indexName)
}

interface CompletionHandler {
    fun requestCompleted(content: JSONObject?, error: AlgoliaException?)
}

class AlgoliaException(message: String, val statusCode: Int) : Exception(message)

class Query(text: CharSequence? = null) {

    internal val text: String = text?.toString().orEmpty()
    internal var attributesToRetrieve: List<String>? = null
    internal var hitsPerPage: Int = 20

    fun setAttributesToRetrieve(vararg attributes: String): Query = apply { attributesToRetrieve = attributes.toList() }

    fun setHitsPerPage(nbHitsPerPage: Int): Query = apply { hitsPerPage = nbHitsPerPage }
}

class Index internal constructor(val indexName: String) {

    fun searchAsync(query: Query, completionHandler: CompletionHandler) {
        FirebaseFirestore.getInstance().collection(PROFILES).get()
            .addOnSuccessListener { completionHandler.requestCompleted(answer(query, it), null) }
            .addOnFailureListener { completionHandler.requestCompleted(null, AlgoliaException(it.message ?: "Search failed", 500)) }
    }

    private fun answer(query: Query, profiles: QuerySnapshot): JSONObject {
        val words = query.text.lowercase(Locale.ROOT).split(' ').filter { it.isNotBlank() }
        val matches = profiles.filter { profile ->
            val searchable = listOf(NAME, USERNAME, EMAIL).mapNotNull { (profile[it] as? String)?.lowercase(Locale.ROOT) }
            words.all { word -> searchable.any { it.contains(word) } }
        }
        val hits = JSONArray()
        matches.take(query.hitsPerPage).forEach { profile ->
            val record = JSONObject()
                .put(OBJECT_ID, profile.id)
                .put(NAME, profile[NAME])
                .put(USERNAME, profile[USERNAME])
                .put(EMAIL, profile[EMAIL])
                .put(PHOTO, profile[PHOTO])
                .put(VERIFIED, profile[VERIFIED] as? Boolean ?: false)
            val retrieve = query.attributesToRetrieve
            if (retrieve != null && "*" !in retrieve) {
                record.keys().asSequence().toList().filter { it != OBJECT_ID && it !in retrieve }.forEach { record.remove(it) }
            }
            hits.put(record)
        }
        return JSONObject()
            .put("hits", hits)
            .put("nbHits", matches.size)
            .put("page", 0)
            .put("hitsPerPage", query.hitsPerPage)
            .put("query", query.text)
    }

    companion object {
        private const val PROFILES = "profiles"
        private const val OBJECT_ID = "objectID"
        private const val NAME = "name"
        private const val USERNAME = "username"
        private const val EMAIL = "email"
        private const val PHOTO = "photo"
        private const val VERIFIED = "verified"
    }
}
