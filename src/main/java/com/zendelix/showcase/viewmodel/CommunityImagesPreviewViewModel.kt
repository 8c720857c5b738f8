/*
 * Loads up to 500 community images related to one content id, oldest-first by creation time, and
 * exposes them as LiveData kept for the view model's lifetime. The first images call creates and
 * starts one ImagesLiveData; later calls return that same instance, even for a different id.
 * tryReload and tryRefresh both run forceRefresh, which asks for an update through caching
 * options, while forceLoad uses default caching.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.api.livedata.OALiveData

class CommunityImagesPreviewViewModel(application: Application) : AndroidViewModel(application) {

	private var images: OALiveData<List<Image>>? = null

	fun images(id: String): LiveData<List<Image>> {
		images?.let { return it }

		val liveData = ImagesLiveData(id, getApplication())
		liveData.start()

		images = liveData

		return liveData
	}

	fun tryReload() {
		images?.forceRefresh()
	}

	fun tryRefresh() {
		images?.forceRefresh()
	}

	override fun onCleared() {
		super.onCleared()

		images?.stop()
	}

	private class ImagesLiveData(private val id: String, application: Application) :
		OALiveData<List<Image>>(application) {

		override fun forceLoad() {
			fetchImages()
		}

		override fun forceRefresh() {
			val options = CachingOptions.builder()
				.policy(CachingOptions.Policy.UPDATE)
				.maxStale(-1)
				.build()

			fetchImages(options)
		}

		private fun fetchImages(options: CachingOptions? = null) {
			val query = RelatedQuery.builder()
				.id(id)
				.type(RelatedQuery.Type.COMMUNITY_IMAGES)
				.count(500)
				.startIndex(0)
				.sortBy(RelatedQuery.SortBy.CREATED_AT)
				.build()

			oa.contents().related().findOois(query, options)
				.async(ImagesResultListener(this))
		}

		private class ImagesResultListener(private val owner: ImagesLiveData) : ResultListener<List<OoiDetailed>> {
			override fun onResult(result: List<OoiDetailed>?) {
				filterImages(result)
			}

			private fun filterImages(oois: List<OoiDetailed>?) {
				// A null result sets the value to null; items that are not an Image are dropped,
				// so an empty list can mean no images were returned.
				owner.value = oois?.mapNotNull { it as? Image }
			}
		}
	}
}
