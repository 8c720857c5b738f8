package com.zendelix.showcase.buddybeacon.follow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.viewmodel.UserPickerViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton

class UserPickerFragment : ModuleFragment(), SearchToolbar.SearchToolbarListener {

    interface Listener {
        /**
         * userIds is null when no adapter existed at the moment Done was pressed.
         */
        fun onUsersSelected(userIds: List<String>?)
    }

    private lateinit var searchView: SearchToolbar
    private lateinit var suggestionList: RecyclerView
    private lateinit var doneButton: StandardButton

    private var headerItemDecoration: RecyclerView.ItemDecoration? = null

    private var adapter: UserPickerRecyclerViewAdapter? = null

    private lateinit var viewModel: UserPickerViewModel

    private var listener: Listener? = null

    companion object {

        private const val REQUEST_CODE_SPEECH_RECOGNITION = 20

        @JvmStatic
        fun newInstance(): UserPickerFragment {

            val args = Bundle().apply {
                putInt(
                    "module_title_id",
                    R.string.buddybeacon_people_picker_heading
                )
            }

            return UserPickerFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it outlives view recreation.
        viewModel = ViewModelProvider(this).get(UserPickerViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        AppAnalytics.setScreenName(null, this)

        val layout = LayoutHolder.inflate(R.layout.fragment_user_picker, inflater, container)
        searchView = layout.findView(R.id.search_view)
        searchView.setListener(this)
        searchView.setArrowOnly(true)
        // With the menu cleared, onMenuItemSelected never handles anything and returns false.
        searchView.clearMenu()

        doneButton = layout.findView(R.id.done_button)
        doneButton.setOnClickListener {
            // The listener is told before navigating back; it gets null if the adapter was never
            // created.
            listener?.onUsersSelected(adapter?.getSelectedUserIds())
            navigateBack()
        }

        suggestionList = layout.findView(R.id.suggestion_list)
        adapter = UserPickerRecyclerViewAdapter(this)
        suggestionList.adapter = adapter

        val root = layout.containerView
        onViewAttached(root)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are tied to the view lifecycle, so they detach when the view is destroyed and
        // don't touch stale views.
        viewModel.userLiveData.observe(viewLifecycleOwner, Observer { shownUsers ->

            if (shownUsers == null) {
                adapter?.clear()
            } else {
                adapter?.setUsers(
                    shownUsers.userSuggest.users,
                    shownUsers.userSuggest.existingIds
                )
            }

            addHeaders()
        })

        viewModel.existingUserIds.observe(
            viewLifecycleOwner,
            Observer { existingIds ->
                adapter?.setExistingUserIds(existingIds)
            })

        viewModel.progressLiveData.observe(viewLifecycleOwner, Observer { show ->
            searchView.setProgressVisible(show)
        })
    }

    // Replaces the list's header decoration with a fresh one built by the adapter.
    private fun addHeaders() {
        // The old decoration is removed first, so headers don't stack up on each new user list,
        // including a null one.
        headerItemDecoration?.also {
            suggestionList.removeItemDecoration(it)
        }

        adapter?.also {
            it.createHeaderDecoration(requireContext())?.also { itemDecoration ->
                headerItemDecoration = itemDecoration
                suggestionList.addItemDecoration(itemDecoration)
            }
        }
    }

    fun setUserPickedListener(listener: Listener) {
        this.listener = listener
    }

    override fun onBackRequested() {
        navigateBack()
    }

    override fun onQuerySubmitted(query: String?) {}

    override fun onQueryChanged(query: String?) {
        // Null queries are dropped and never reach the type-ahead search.
        if (query != null) {
            viewModel.onTypeAhead(query)
        }
    }

    override fun onVoiceInputRequested() {
        startVoiceSearch()
    }

    override fun onMenuItemSelected(menuItem: MenuItem) = false

    override fun onSearchStopped() {
        // A stop event that arrives while the fragment is not resumed is ignored, so only a stop
        // during active use leaves the screen.
        if (isResumed) {
            navigateBack()
        }
    }

    override fun onSearchStarted() {}

    private fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                requireContext().resources.getString(R.string.talk_now)
            )
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }

        startActivityForResult(intent, REQUEST_CODE_SPEECH_RECOGNITION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SPEECH_RECOGNITION && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first recognition result is used, matching EXTRA_MAX_RESULTS of 1; a
            // missing or empty list gives null and is ignored.
            val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!text.isNullOrBlank()) {
                // Posting defers setText until after onActivityResult has returned, rather than
                // calling it during result delivery.
                handler.post {
                    searchView.setText(text, true)
                }
            }
        }
    }
}
