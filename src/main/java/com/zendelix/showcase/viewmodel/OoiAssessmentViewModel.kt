/*
 * Serves the assessment of one ooi at a time as LiveData, caching a single live data keyed by ooi
 * id. Each refresh asks the repository manager's comments for the assessment of that id through a
 * Block run with async, and publishes the pair as AssessmentData. Asking for a different id stops
 * the previous live data before replacing it, and onCleared stops the current one.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.Pair
import com.zendelix.showcase.api.livedata.OALiveData

class OoiAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    // ooi id together with the live data that loads its assessment
    private var assessmentCache: kotlin.Pair<String, OALiveData<AssessmentData>>? = null

    fun loadAssessment(ooiId: String): LiveData<AssessmentData> {
        // Repeat calls with the same id hand back the same live data, so observers share it
        // instead of starting a second one.
        if (assessmentCache?.first == ooiId) {
            assessmentCache?.second?.let { return it }
        }

        // Only one id is cached: loading A then B stops A's live data, and loading A again
        // afterwards builds and starts a fresh one.
        assessmentCache?.second?.stop()

        // reloads whenever the sync manager is reset or any comment changes
        val mAssessment = object : OALiveData<AssessmentData>(
            getApplication<Application>(),
            arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"))
        ) {

            override fun forceRefresh() {
                val block: Block<Pair<String, Double>> = object : Block<Pair<String, Double>> {

                    // The repository manager is looked up on each call rather than held, and the
                    // result may be null.
                    override fun get(): Pair<String, Double>? {
                        val repositoryManager = RepositoryManager.instance(this@OoiAssessmentViewModel.getApplication<Application>())
                        return repositoryManager.comments.getAssessmentFor(ooiId)
                    }

                }

                oa.util().block(block)
                    .async(object : ResultListener<Pair<String, Double>> {
                        override fun onResult(result: Pair<String, Double>?) {
                            // A null result still publishes an AssessmentData with both fields
                            // null, so observers get an update rather than none.
                            value = AssessmentData(result?.first, result?.second)
                        }
                    })
            }
        }

        // It is started before it is cached and returned, and is stopped again only on an id
        // change or in onCleared.
        mAssessment.start()
        assessmentCache = kotlin.Pair(ooiId, mAssessment)

        return mAssessment
    }

    override fun onCleared() {
        super.onCleared()
        assessmentCache?.second?.stop()
    }

    /**
     * The nullable fields carry the nullable pair from the repository through unchanged.
     */
    class AssessmentData(val id: String?, val assessment: Double?)
}
