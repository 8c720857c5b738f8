package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.showcase.livedata.GastronomiesLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

class EditGastronomyViewModel(application: Application) : EditOoiViewModel<Gastronomy, Gastronomy.Builder>(application) {

    override fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<Gastronomy> {
        // A fresh Bundle is built, so null args give an empty one and the caller's Bundle is not
        // passed on.
        val allArgs = Bundle()
        if (initialArgs != null) {
            allArgs.putAll(initialArgs)
        }
        return GastronomiesLiveData(application, id, allArgs)
    }

    override fun update(block: Gastronomy.Builder.(Gastronomy) -> Unit) {
        repositoryLiveData.observeOnce(observer = Observer { current ->
            if (current == null) {
                return@Observer
            }

            val builder = current.newBuilder()
            block(builder, current)
            // The built copy replaces the whole value.
            repositoryLiveData.ooi = builder.build()
        })
    }
}
