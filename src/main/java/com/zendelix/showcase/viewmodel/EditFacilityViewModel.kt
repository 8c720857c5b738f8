/*
 * Specialises EditOoiViewModel for Facility. createRepositoryLiveData supplies a
 * FacilitiesLiveData, and each edit is registered through observeOnce on repositoryLiveData, so it
 * acts on the facility that live data delivers. update copies the delivered facility into a
 * builder, runs updateBlock on it and writes the built result back with repositoryLiveData.update.
 * The document methods cast repositoryLiveData to FacilitiesLiveData. They return silently if the
 * cast fails; otherwise a small observer calls createDocument, removeDocument or newDocument on
 * it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.showcase.livedata.FacilitiesLiveData
import com.zendelix.showcase.livedata.RepositoryLiveData

class EditFacilityViewModel(application: Application) : EditOoiViewModel<Facility, Facility.Builder>(application) {

    /**
     * ooiId and bundle are passed straight through to FacilitiesLiveData.
     */
    override fun createRepositoryLiveData(application: Application, ooiId: String?, bundle: Bundle?): RepositoryLiveData<Facility> {
        return FacilitiesLiveData(application, ooiId, bundle)
    }

    override fun update(updateBlock: Facility.Builder.(facility: Facility) -> Unit) {
        repositoryLiveData.observeOnce(observer = object : Observer<Facility> {
            override fun onChanged(newFacility: Facility?) {
                handleFacility(newFacility)
            }

            private fun handleFacility(facility: Facility?) {
                // A null facility ends the edit with no write, so updateBlock is not run.
                facility ?: return
                repositoryLiveData.update(facility.newBuilder().apply {
                    // updateBlock gets the builder as receiver and the unchanged facility as
                    // argument, so it can read old values while setting new ones.
                    updateBlock(this, facility)
                }.build())
            }
        })
    }

    fun addDocument(document: Document) {
        // If repositoryLiveData is not a FacilitiesLiveData, nothing is registered and the call
        // has no effect.
        val facilities = repositoryLiveData as? FacilitiesLiveData ?: return
        facilities.observeOnce(observer = AddDocumentObserver(facilities, document))
    }

    fun removeDocument(document: Document) {
        val facilities = repositoryLiveData as? FacilitiesLiveData ?: return
        facilities.observeOnce(observer = RemoveDocumentObserver(facilities, document))
    }

    fun newDocument(uri: String, callback: (document: Document?) -> Unit) {
        // On a failed cast the function returns before registering anything, so callback is never
        // invoked.
        val facilities = repositoryLiveData as? FacilitiesLiveData ?: return
        facilities.observeOnce(observer = NewDocumentObserver(callback, facilities, uri))
    }

    /**
     * Ignores the facility it receives, even null, and passes the document to createDocument on
     * every onChanged call.
     */
    private class AddDocumentObserver(private val facilities: FacilitiesLiveData, private val document: Document) : Observer<Facility> {

        override fun onChanged(newFacility: Facility?) {
            handleFacility(newFacility)
        }

        private fun handleFacility(facility: Facility?) {
            facilities.createDocument(document)
        }

    }

    private class RemoveDocumentObserver(private val facilities: FacilitiesLiveData, private val document: Document) : Observer<Facility> {

        override fun onChanged(newFacility: Facility?) {
            handleFacility(newFacility)
        }

        private fun handleFacility(facility: Facility?) {
            facilities.removeDocument(document)
        }

    }

    private class NewDocumentObserver(private val callback: (document: Document?) -> Unit, private val facilities: FacilitiesLiveData, private val uri: String) : Observer<Facility> {

        override fun onChanged(newFacility: Facility?) {
            handleFacility(newFacility)
        }

        private fun handleFacility(facility: Facility?) {
            // The callback runs inside onChanged, not when newDocument is called, and receives
            // whatever facilities.newDocument returns, null included.
            callback(facilities.newDocument(uri))
        }

    }
}
