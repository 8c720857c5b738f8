package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.showcase.livedata.TourLiveData
import com.zendelix.showcase.framework.util.LocationConverter

class EditTourViewModel(application: Application) : EditOoiViewModel<Tour, Tour.Builder>(application) {

    override fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<Tour> {
        return TourLiveData(application, id, initialArgs)
    }

    /**
     * Returns null for a tour that LocationConverter.isIncomplete flags. Otherwise it returns a
     * tour rebuilt through prepareBuilder with true.
     */
    override fun prepareSave(current: Tour): Tour? {
        return if (LocationConverter.isIncomplete(current)) {
            null
        } else {
            LocationConverter.applyEditFlag(current.newBuilder(), true).build()
        }
    }

    override fun update(block: Tour.Builder.(Tour) -> Unit) {
        repositoryLiveData.observeOnce(observer = object : Observer<Tour?> {
            override fun onChanged(tour: Tour?) {
                // With no current value, block is not run and nothing is saved.
                if (tour == null) {
                    return
                }
                val builder = tour.newBuilder()
                block(builder, tour)
                repositoryLiveData.save(builder.build())
            }
        })
    }
}
