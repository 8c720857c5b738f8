/*
 * Loads the basket snippets, leaving out the recently viewed basket, into one LiveData, then puts
 * item ids into a new or existing basket and publishes each step as a State with Data. The
 * MutableLiveData made by init is shared with bookmark, which throws unless init has run. Each
 * async repository callback replaces the whole value and carries the loaded snippets forward, so
 * the basket list stays available during and after bookmarking. reload discards the stored
 * LiveData, so init starts a new load and returns a new object that observers must switch to.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket

/**
 * Bookmarking (baskets).
 */
class BookmarkViewModel (application: Application) : AndroidViewModel(application) {

    /**
     * init moves through LOADING_BASKETS to LOADED_BASKETS or ERROR; bookmark moves through
     * BOOKMARKING to BOOKMARKED or ERROR.
     */
    enum class State {
        ERROR,
        LOADING_BASKETS,
        LOADED_BASKETS,
        BOOKMARKING,
        BOOKMARKED
    }

    /**
     * basketSnippets is filled after a successful load and copied into every later value; basket
     * is set only alongside BOOKMARKED.
     */
    class Data (
        val basketSnippets: List<BasketSnippet>? = null,
        val basket: Basket? = null
    )

    /**
     * Stays null until init runs and is set back to null by reload.
     */
    private var viewModelState: MutableLiveData<ViewModelState<State, Data>>? = null

    /**
     * Load baskets.
     *
     * Should be called once to start.
     */
    fun init(): LiveData<ViewModelState<State, Data>> {
        // A repeated call returns the existing LiveData and starts no second load, so observers
        // that attach again see the latest value.
        viewModelState?.let {
            return it
        }

        val newViewModelState = MutableLiveData<ViewModelState<State, Data>>()
        newViewModelState.value = ViewModelState.create(State.LOADING_BASKETS)
        // The callback writes to the LiveData created here, so its result goes only to the
        // LiveData of this load.
        viewModelState = newViewModelState

        val basketRepository = RepositoryManager.instance(getApplication()).baskets
        // The query excludes the recently viewed basket by its local id, so that basket never
        // appears among the loaded snippets.
        basketRepository.loadBasketSnippets(
            BasketsRepositoryQuery.builder()
                .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                .build()
        ).async(object : ResultListener<List<BasketSnippet>> {
            override fun onResult(basketSnippets: List<BasketSnippet>?) {
                onBasketsLoaded(basketSnippets)
            }

            private fun onBasketsLoaded(basketSnippets: List<BasketSnippet>?) {
                // A null result becomes ERROR with no Data, so a later bookmark call carries null
                // snippets forward.
                if (basketSnippets == null) {
                    newViewModelState.value = ViewModelState.create(State.ERROR)
                    return
                }

                newViewModelState.value = ViewModelState.create(
                    State.LOADED_BASKETS,
                    Data(basketSnippets)
                )
            }
        })

        return newViewModelState
    }

    /**
     * Create a new basket with [basketTitle] and [ooiIds], if [basketId] is null, otherwise update the existing basket
     * with [ooiIds] (a single id is toggled, several are added).
     *
     * Will only work if [init] has been called.
     */
    fun bookmark(basketId: String?, basketTitle: String?, ooiIds: Collection<String>) {
        // Calling bookmark before init fails here, before any state changes.
        val x = viewModelState ?: throw IllegalStateException("ViewModelState was not initialized")

        // The snippets are read before the switch to BOOKMARKING so the list stays in the
        // published value while the operation runs.
        val basketSnippets = x.value?.data?.basketSnippets

        x.value = ViewModelState.create(
            State.BOOKMARKING,
            Data(basketSnippets)
        )

        val basketRepository = RepositoryManager.instance(getApplication()).baskets
        if (basketId == null) {
            // The title goes into the Bundle under "title" and is passed to newItem; a null
            // basketTitle is stored as null.
            val initialValues = Bundle()
            initialValues.putString("title", basketTitle)

            // With exactly one id the item is toggled, and with any other count all ids are added;
            // for example, three ids are all added.
            val updateBasketOp =
                if (ooiIds.size == 1)
                    BasketsRepository.Utils.BasketOp.TOGGLE
                else
                    BasketsRepository.Utils.BasketOp.ADD

            // The new basket gets its items locally, before create stores it through the
            // repository.
            val basket = BasketsRepository.Utils.updateItems(
                getApplication(),
                basketRepository.newItem(initialValues),
                updateBasketOp,
                *ooiIds.toTypedArray()
            )
            basketRepository.create(basket).async(object : ResultListener<Basket> {
                override fun onResult(result: Basket?) {
                    handleCreatedBasket(result)
                }

                private fun handleCreatedBasket(basket: Basket?) {
                    if (basket != null) {
                        // The snippets are read from the current value when the callback runs, not
                        // from the copy taken before, so whatever the LiveData holds then is kept.
                        x.value = ViewModelState.create(
                            State.BOOKMARKED,
                            Data(x.value?.data?.basketSnippets, basket)
                        )
                    } else {
                        x.value = ViewModelState.create(
                            State.ERROR,
                            Data(x.value?.data?.basketSnippets)
                        )
                    }
                }
            })
        } else {
            val updateBasketOp =
                if (ooiIds.size == 1)
                    BasketsRepository.Utils.BasketOp.TOGGLE
                else
                    BasketsRepository.Utils.BasketOp.ADD

            // An existing basket is changed in the repository by its id, using the same
            // toggle-or-add rule as above.
            basketRepository.updateItems(basketId, updateBasketOp, *ooiIds.toTypedArray())
                .async(object : ResultListener<Basket> {
                    override fun onResult(result: Basket?) {
                        handleUpdatedBasket(result)
                    }

                    private fun handleUpdatedBasket(basket: Basket?) {
                        if (basket != null) {
                            x.value = ViewModelState.create(
                                State.BOOKMARKED,
                                Data(x.value?.data?.basketSnippets, basket)
                            )
                        } else {
                            x.value = ViewModelState.create(
                                State.ERROR,
                                Data(x.value?.data?.basketSnippets)
                            )
                        }
                    }
                })
        }
    }

    /**
     * Reload everything.
     */
    fun reload(): LiveData<ViewModelState<State, Data>> {
        // Clearing the field makes init skip its early return and start a new load.
        viewModelState = null
        return init()
    }
}
