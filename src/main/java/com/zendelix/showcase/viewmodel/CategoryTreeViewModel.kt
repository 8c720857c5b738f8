package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import com.zendelix.showcase.framework.util.LocationConverter

/**
 * This view model loads category trees in the order defined by a given list of OOI type and category path pairs.
 * The first value (OoiType) selects the data source for a category tree, the second value (string) is the
 * category path to look up in that tree.
 */
class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {

	private val categories = ArrayList<CategoryTree>()

	private val categoryOrders = ArrayList<Int>()

	private val categoryTreeLiveDataInstances = ArrayList<CategoryTreeLiveData>()

	private var trees: OAMediatorLiveData<List<CategoryTree>>? = null

	/**
	 * @param categoryDefinitions list of pairs. First value is an OoiType and the second value is a category
	 * path.
	 */
	fun trees(categoryDefinitions: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>> {
		// Repeated calls return the first mediator, so later category definitions are ignored
		// until this view model is cleared.
		trees?.let { return it }

		categories.clear()
		categoryOrders.clear()
		categoryTreeLiveDataInstances.clear()

		// Paths are grouped per OoiType so each type loads its tree once, in first-seen order. For
		// example, [(A,"x"),(B,"y"),(A,"z")] gives A→[x,z] and B→[y], which is two loads.
		val pairs = LinkedHashMap<OoiType?, MutableList<String?>>()

		for (pair in categoryDefinitions) {
			val key = pair.first
			val pairList = pairs.getOrPut(key) { mutableListOf() }
			pairList.add(pair.second)
		}

		val app = getApplication<Application>()
		val mediator = OAMediatorLiveData<List<CategoryTree>>(app)
		var categoriesLoaded = 0
		for (entry in pairs.entries) {
			val key = entry.key ?: continue

			val categoryTreeLiveData = CategoryTreeLiveData(getApplication(),
				CategoryTreeLiveData.DataSource.from(key))
			categoryTreeLiveDataInstances.add(categoryTreeLiveData)

			val listener = object : (CategoryTree?) -> Unit {

				override fun invoke(treeTrack: CategoryTree?) {
					onTreeLoaded(treeTrack)
				}

				private fun onTreeLoaded(track: CategoryTree?) {
					if (track == null) {
						// A missing tree publishes null for the whole result.
						mediator.value = null
						return
					}

					for (s in entry.value) {
						if (s == null) {
							continue
						}
						val category = LocationConverter.findCategoryTree(track, s)
						if (category != null) {
							var order = -1
							// The order is the index of the first definition with this type and
							// path, or -1 if there is none.
							for ((i, pair) in categoryDefinitions.withIndex()) {
								if (pair.first == entry.key && pair.second == s) {
									order = i
									break
								}
							}

							// Trees can arrive in any order, so the category goes after every
							// collected category with a smaller order. For example, order 3 with
							// collected orders [1, 5] inserts at 1.
							val index = categoryOrders.count { it < order }
							categoryOrders.add(index, order)
							categories.add(index, category)
						}
					}

					// The list is published only after every grouped type has reported a tree.
					categoriesLoaded++
					if (categoriesLoaded == pairs.size) {
						trees?.value = categories.toList()
					}
				}
			}

			mediator.addSource(categoryTreeLiveData, listener)
		}

		trees = mediator
		mediator.start()

		return mediator
	}

	override fun onCleared() {
		trees?.stop()
		super.onCleared()
	}

	/**
	 * Only sources that still hold no tree are loaded again.
	 */
	fun reload() {
		categoryTreeLiveDataInstances.forEach {
			if (it.value == null) {
				it.forceRefresh()
			}
		}
	}
}
