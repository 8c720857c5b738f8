/*
 * Specializes the generic OOI editing view model for Poi objects. It backs the editor with a
 * PoisLiveData repository and applies edits by taking one emitted Poi, letting the caller change a
 * builder made from it, and saving the rebuilt Poi.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.livedata.PoisLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

class EditPoiViewModel(application: Application) : EditOoiViewModel<Poi, Poi.Builder>(application) {

    override fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<Poi> {
        // PoisLiveData gets its own Bundle holding a copy of initialArgs' entries, or an empty
        // Bundle when initialArgs is null.
        val args = Bundle().apply {
            if (initialArgs != null) {
                putAll(initialArgs)
            }
        }

        return PoisLiveData(application, id, args)
    }

    override fun update(block: Poi.Builder.(Poi) -> Unit) {
        repositoryLiveData.observeOnce(observer = object : Observer<Poi?> {
            override fun onChanged(poi: Poi?) {
                // A null emission is skipped and nothing is saved.
                if (poi == null) {
                    return
                }
                val builder = poi.newBuilder()
                block(builder, poi)
                repositoryLiveData.save(builder.build())
            }
        })
    }
}
