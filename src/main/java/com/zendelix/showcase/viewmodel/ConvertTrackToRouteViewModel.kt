/*
 * Tracks converting a stored track into a route (a Tour) as LiveData moving from NONE to BUSY to
 * DONE. state() creates one OALiveData whose refresh resets it to NONE with no tour.
 * convertToRoute sets BUSY, asks the repository's tours to import the track, then sets DONE with
 * the returned tour, which may be null. state() must be called first, or these updates are
 * skipped.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.api.livedata.OALiveData

class ConvertTrackToRouteViewModel(application: Application) : AndroidViewModel(application) {

	enum class State {
		NONE, BUSY, DONE
	}

	class StateAndTourResult(val state: State, val tour: Tour?)

	private var stateAndTour: OALiveData<StateAndTourResult>? = null

	fun state(): LiveData<StateAndTourResult> {
		stateAndTour?.let { return it }

		val liveData = object : OALiveData<StateAndTourResult>(getApplication()) {
			override fun forceRefresh() {
				value = StateAndTourResult(State.NONE, null)
			}
		}

		liveData.start()

		stateAndTour = liveData

		return liveData
	}

	fun convertToRoute(trackId: String) {
		stateAndTour?.value = StateAndTourResult(State.BUSY, null)

		RepositoryManager.instance(getApplication()).tours
			.importTrack(trackId)
			.async(object : ResultListener<Tour?> {
				override fun onResult(tour: Tour?) {
					stateAndTour?.value = StateAndTourResult(State.DONE, tour)
				}
			})
	}

	override fun onCleared() {
		super.onCleared()

		stateAndTour?.stop()
	}
}
