/*
 * Runs the screen for sharing the user's live position. It reads the beacon state from
 * BuddyBeaconSettings and starts or stops BuddyBeaconService. It also shows the follower list and
 * the share link from BeaconSendingSetupViewModel, and passes follower picks and removals back to
 * that view model. Both lateinit fields are set in onCreate, which runs before onCreateView uses
 * them. The views observe the view model with the view's lifecycle, so they stop updating once the
 * view is destroyed.
 */
package com.zendelix.showcase.buddybeacon.follow

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.buddybeacon.views.BuddyBeaconStatusBannerView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.BeaconSendingSetupViewModel

/**
 * Sharing the user's live position: start or stop sending, the followers (added through the user
 * picker, removed one by one) and the share link anyone with it can follow.
 */
class BuddyBeaconFollowingFragment : ModuleFragment(), BuddyBeaconFollowerRecyclerViewAdapter.Listener,
    UserPickerFragment.Listener, BuddyBeaconStatusBannerView.Listener {

    private lateinit var viewModel: BeaconSendingSetupViewModel
    private lateinit var settings: BuddyBeaconSettings
    /**
     * Held only while the view exists, so updateSendingButton can relabel it later. It is null
     * before onCreateView and after onDestroyView, and the safe call then skips the update.
     */
    private var sendingButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = BuddyBeaconSettings(requireContext())
        viewModel = ViewModelProvider(this).get(BeaconSendingSetupViewModel::class.java)
        // Buddies handed in (e.g. from a user's page) become followers once.
        if (savedInstanceState == null) {
            arguments?.getStringArrayList(ARG_BUDDY_IDS)?.let { viewModel.addFollowers(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppAnalytics.setScreenName(null, this)
        val view = inflater.inflate(R.layout.fragment_buddybeacon_following, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_heading)
        view.findViewById<BuddyBeaconStatusBannerView>(R.id.buddybeacon_status_banner).listener = this

        // apply returns the button itself, so the field holds the button with its click handler
        // already set.
        sendingButton = view.findViewById<Button>(R.id.buddybeacon_sending_button).apply {
            setOnClickListener { toggleSending() }
        }
        // The label follows the current beacon state. It is set here and again whenever the banner
        // calls showOrHideBanner; toggleSending itself does not relabel the button.
        updateSendingButton()

        val adapter = BuddyBeaconFollowerRecyclerViewAdapter(this).apply { setListener(this@BuddyBeaconFollowingFragment) }
        view.findViewById<RecyclerView>(R.id.buddybeacon_followers).adapter = adapter
        // Each emission replaces the adapter's whole list.
        viewModel.followersList.observe(viewLifecycleOwner) { adapter.updateFollowerList(it) }

        val linkText = view.findViewById<TextView>(R.id.buddybeacon_share_link)
        val linkButton = view.findViewById<Button>(R.id.buddybeacon_share_link_button)
        val revokeButton = view.findViewById<Button>(R.id.buddybeacon_revoke_link_button)
        revokeButton.setOnClickListener { viewModel.revokeShareLink() }
        // A null link means no share link exists. The text then shows the "none" string, the
        // revoke button is hidden and the main button creates a link. With a link, revoke shows
        // and the main button shares the link as plain text through a chooser. The click listener
        // is set again on each emission, so it always uses the latest link.
        viewModel.shareLink.observe(viewLifecycleOwner) { link ->
            linkText.text = link ?: getString(R.string.buddybeacon_share_link_none)
            revokeButton.visibility = if (link == null) View.GONE else View.VISIBLE
            linkButton.setText(if (link == null) R.string.buddybeacon_share_link_create else R.string.share)
            linkButton.setOnClickListener {
                if (link == null) viewModel.requestShareLink()
                else startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null))
            }
        }

        onViewAttached(view)
        return view
    }

    override fun onDestroyView() {
        // Drops the button so the fragment does not keep the destroyed view.
        sendingButton = null
        super.onDestroyView()
    }

    /** Sending started here lasts until stopped (MANUAL); once stopped, the beacon sends with recordings again. */
    private fun toggleSending() {
        // The application context is taken up front, and the callback below builds its own
        // settings from it.
        val context = requireContext().applicationContext
        // Active: switch back to AUTO first, then tell the service to stop.
        if (settings.isBeaconActive()) {
            settings.setMode(BuddyBeaconSettings.Mode.AUTO)
            startBeaconService(BuddyBeaconService.ACTION_STOP)
        } else {
            BuddyBeaconHelper.buddyBeaconSendingFeatureAllowed(requireActivity().application) { allowed ->
                if (allowed && !BuddyBeaconSettings(context).isBeaconActive()) {
                    settings.setMode(BuddyBeaconSettings.Mode.MANUAL)
                    startBeaconService(BuddyBeaconService.ACTION_START)
                }
            }
        }
    }

    /**
     * Start and stop both go through startForegroundService with the action on the intent; the
     * service reads the action to decide what to do.
     */
    private fun startBeaconService(action: String) {
        val context = requireContext().applicationContext
        ContextCompat.startForegroundService(context, Intent(context, BuddyBeaconService::class.java).setAction(action))
    }

    private fun updateSendingButton() {
        sendingButton?.setText(if (settings.isBeaconActive()) R.string.buddybeacon_sending_stop else R.string.buddybeacon_sending_start)
    }

    /**
     * Called when the banner shows or hides. It is used here only as the signal that the beacon
     * state may have changed.
     */
    override fun showOrHideBanner(show: Boolean) = updateSendingButton()

    override fun bannerClicked() {}

    override fun selectFollowers() {
        val picker = UserPickerFragment.newInstance()
        picker.setUserPickedListener(this)
        fragmentNavigator.navigateTo(picker, null)
    }

    /**
     * A null selection adds nothing.
     */
    override fun onUsersSelected(userIds: List<String>?) {
        viewModel.addFollowers(userIds.orEmpty())
    }

    override fun removeFollower(id: String?) {
        // A null id is ignored; otherwise exactly one follower is removed.
        id?.let { viewModel.removeFollowers(listOf(it)) }
    }

    companion object {
        private const val ARG_BUDDY_IDS = "buddy_ids"

        @JvmStatic
        fun newInstance(buddyIds: List<String>?): BuddyBeaconFollowingFragment = BuddyBeaconFollowingFragment().apply {
            // The ids are copied into an ArrayList because Bundle stores only ArrayList. With null
            // ids the key is left out, so onCreate adds no followers.
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.buddybeacon_heading)
                buddyIds?.let { putStringArrayList(ARG_BUDDY_IDS, ArrayList(it)) }
            }
        }
    }
}
