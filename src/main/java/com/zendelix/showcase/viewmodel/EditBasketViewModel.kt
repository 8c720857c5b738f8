/*
 * Binds the generic OOI editor to baskets. It supplies a BasketsLiveData as the repository source
 * and implements update by copying the current basket into a builder, applying the caller's
 * changes and saving the built result.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.livedata.BasketsLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

/**
 * Extension of [EditOoiViewModel] for editing of [Basket]s
 */
class EditBasketViewModel(application: Application) :
        EditOoiViewModel<Basket, Basket.Builder>(application) {

    override fun createRepositoryLiveData(
            application: Application,
            id: String?,
            initialArgs: Bundle?
    ): RepositoryLiveData<Basket> {
        return BasketsLiveData(application, id, initialArgs)
    }

    override fun update(block: Basket.Builder.(Basket) -> Unit) {
        // Takes one emitted basket, skips a null value, and runs block with the new builder as
        // receiver and the unchanged basket as argument before saving.
        repositoryLiveData.observeOnce(observer = Observer<Basket> {
            it?.let { currentObject ->
                val builder = currentObject.newBuilder().apply { block.invoke(this, currentObject) }
                repositoryLiveData.save(builder.build())
            }
        })
    }
}
