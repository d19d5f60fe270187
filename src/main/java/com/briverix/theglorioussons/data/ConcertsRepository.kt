package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.ConcertRealm
import com.briverix.theglorioussons.data.local.service.ConcertRealmService
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

import io.realm.Realm

/**
 * Keeps the Realm copy of the concerts in step with Firestore's concerts collection.
 */
class ConcertsRepository(
    private val concertRealmService: ConcertRealmService
) {

    private val areConcertsSynchronized = MutableLiveData<Boolean>()

    /**
     * Calls onResult at once with the stored concerts, unsorted.
     */
    fun getConcerts(realm: Realm, onResult: (List<ConcertModel>) -> Unit) {
        onResult(concertRealmService.getConcerts(realm).map { concertRealmToUiModel(it) })
    }

    /**
     * onResult is skipped when id is null or no stored concert has it.
     */
    fun getConcertById(realm: Realm, id: String?, onResult: (ConcertModel) -> Unit) {
        id ?: return
        concertRealmService.getConcertById(realm, id)?.let { onResult(concertRealmToUiModel(it)) }
    }

    /**
     * Writes every concert read from Firestore over the stored one with the same id, then posts
     * true. Documents without String venue, date, city and country are skipped; a failed read
     * writes nothing and posts nothing.
     */
    fun syncConcertData(realm: Realm) {
        FirebaseFirestore.getInstance().collection(CONCERTS_COLLECTION)
            .get()
            .addOnSuccessListener { snapshot ->
                val onlineConcerts = snapshot
                    .filter {
                        it.data.checkIfFieldsExist(
                            mapOf(
                                VENUE to String::class,
                                DATE to String::class,
                                CITY to String::class,
                                COUNTRY to String::class
                            )
                        )
                    }
                    .map {
                        ConcertRealm(
                            id = it.id,
                            date = it.get(DATE) as? String,
                            venue = it.get(VENUE) as? String,
                            city = it.get(CITY) as? String,
                            country = it.get(COUNTRY) as? String,
                            notes = it.get(NOTES) as? String
                        )
                    }

                concertRealmService.addOrUpdateConcerts(realm, onlineConcerts) {
                    areConcertsSynchronized.postValue(true)
                }
            }
    }

    fun deleteConcerts(realm: Realm): Boolean {
        return concertRealmService.deleteConcerts(realm)
    }

    fun areConcertsSynchronizedLiveData(): LiveData<Boolean> {
        return areConcertsSynchronized
    }

    private fun concertRealmToUiModel(concert: ConcertRealm): ConcertModel {
        return ConcertModel(
            id = concert.id ?: "",
            date = concert.date,
            venue = concert.venue,
            city = concert.city,
            country = concert.country,
            notes = concert.notes,
            active = concert.isActive
        )
    }

    companion object {
        private const val CONCERTS_COLLECTION = "concerts"
        private const val VENUE = "venue"
        private const val DATE = "date"
        private const val CITY = "city"
        private const val COUNTRY = "country"
        private const val NOTES = "notes"
    }
}
