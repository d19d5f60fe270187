/*
 * Stores memorabilia records in Realm and reads them back as plain models. The model's message
 * maps to the Realm description field in both directions. Each method receives its Realm from the
 * caller, and the class keeps no state.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.local.model.MemorabiliaRealm
import com.briverix.theglorioussons.data.local.service.MemorabiliaRealmService
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import io.realm.Realm

class MemorabiliaRepository(private val memorabiliaRealmService: MemorabiliaRealmService) {

    fun addMemorabilia(
        realm: Realm,
        memorabiliaModel: MemorabiliaModel,
        onSuccess: () -> Unit = {}
    ) {
        // onSuccess runs only when the service reports success; a failed write calls nothing, so
        // callers get no failure signal.
        memorabiliaRealmService.addOrUpdateMemorabilia(realm, memorabilia = MemorabiliaRealm(
            id = memorabiliaModel.id,
            path = memorabiliaModel.path,
            description = memorabiliaModel.message,
            ownerId = memorabiliaModel.ownerId
        )) { success ->
            if (success) {
                onSuccess()
            }
        }
    }

    /**
     * Calls onResult only when the service returns a list. On null, the expression yields null and
     * the callback never runs. An empty list still calls onResult with an empty list.
     */
    fun getMemorabilia(
        realm: Realm,
        onResult: (List<MemorabiliaModel>) -> Unit
    ) =
        // Fetch saved data from Realm
        memorabiliaRealmService.getMemorabilia(realm)?.let { result ->
            // Turn Realm data to UI Data class (memory only) - Deep Copy
            val locallySavedMemorabilia = arrayListOf<MemorabiliaModel>().apply {
                result.forEach { memorabilia ->
                    add(
                        MemorabiliaModel(
                            id = memorabilia.id,
                            path = memorabilia.path,
                            message = memorabilia.description,
                            ownerId = memorabilia.ownerId
                        )
                    )
                }
            }

            onResult(locallySavedMemorabilia)
        }


    fun deleteMemorabilia(realm: Realm): Boolean = memorabiliaRealmService.deleteMemorabilia(realm)

    /**
     * Returns the service's result; which records match the path is decided there.
     */
    fun deleteMemorabiliaByPath(realm: Realm, path: String): Boolean =
        memorabiliaRealmService.deleteMemorabiliaByPath(realm, path)

}
