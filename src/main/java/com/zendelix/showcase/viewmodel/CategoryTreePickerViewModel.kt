package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.livedata.CategoryTreeLiveData

class CategoryTreePickerViewModel (application: Application) : AndroidViewModel(application) {

    private var tree: CategoryTreeLiveData? = null

    /**
     * Load the category tree from [dataSource].
     *
     * An already created tree is returned as is.
     */
    fun tree(dataSource: CategoryTreeLiveData.DataSource): LiveData<CategoryTree> {
        // Later calls return the first tree; their dataSource is ignored.
        tree?.let {
            return it
        }

        return CategoryTreeLiveData(getApplication(), dataSource).also {
            it.start()
            this.tree = it
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Stops the tree started in tree(); nothing happens if tree() was never called.
        this.tree?.stop()
    }

    /**
     * Forces the [CategoryTreeLiveData] to refresh.
     */
    fun reload() {
        // Does nothing until tree() has created the tree.
        tree?.forceRefresh()
    }
}
