/*
 * Gives Koin a way to create a MerchViewModel, fetching its sole MerchandiseRepository dependency
 * from the scope passed to invoke.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.ui.main.collection.merch.MerchViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MerchViewModelDefinition : Function2<Scope, DefinitionParameters, MerchViewModel>
    {
  override fun invoke(scope: Scope, parameters: DefinitionParameters): MerchViewModel {
     val merchandiseRepository = scope.get<MerchandiseRepository>(qualifier = null,
         parameters = null)
     // A fresh view model is returned on every invocation.
     return MerchViewModel(
      merchandiseRepository = merchandiseRepository
    )
   }
}
