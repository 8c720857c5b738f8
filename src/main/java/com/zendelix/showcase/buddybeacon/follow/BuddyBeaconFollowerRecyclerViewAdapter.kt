/*
 * Shows a list made of one fixed leading "add" row followed by one row per buddy, and both kinds
 * of row use the same layout. Tapping row 0 calls Listener.selectFollowers. Every other row shows
 * the buddy's names and a circle-cropped profile image loaded through OAGlide, and its remove
 * button calls removeFollower with that buddy's id. Callers replace the whole list through
 * updateFollowerList. The click handlers read the listener when the tap happens, so setListener
 * may be called before or after binding.
 */
package com.zendelix.showcase.buddybeacon.follow

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.showcase.framework.BaseFragment

/**
 * The fragment is handed to OAGlide.with for every follower image request.
 */
internal class BuddyBeaconFollowerRecyclerViewAdapter(val fragment: BaseFragment) :
    RecyclerView.Adapter<BuddyBeaconFollowerRecyclerViewAdapter.BeaconFollowerViewHolder>() {

    interface Listener {
        fun selectFollowers()
        fun removeFollower(id: String?)
    }

    /**
     * getItemViewType returns rawValue and onBindViewHolder compares against it, while
     * onCreateViewHolder ignores it and inflates one layout for both types.
     */
    enum class Viewtype(val rawValue: Int) {
        ADD_NEW(101),
        EXISTING(102),
    }

    private var listener: Listener? = null

    /**
     * Null is treated like an empty list, so the add row is still shown.
     */
    private var followerList: List<Buddy>? = null

    override fun getItemCount(): Int {
        // The extra row is the add entry, so three followers give four rows and a null list gives
        // one.
        return if (followerList == null) 1 else followerList!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            Viewtype.ADD_NEW.rawValue
        } else {
            Viewtype.EXISTING.rawValue
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeaconFollowerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_buddybeacon_follower, parent, false)
        return BeaconFollowerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BeaconFollowerViewHolder, position: Int) {
        if (holder.itemViewType == Viewtype.ADD_NEW.rawValue) {
            holder.followerFirstName.text = holder.followerFirstName.context.getString(R.string.buddybeacon_people_add)

            // The theme's selectableItemBackground is resolved and set behind the add icon so the
            // row shows touch feedback.
            val typedValue = TypedValue()
            holder.followerFirstName.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

            // RecyclerView pools holders by view type, so an add-row holder is only rebound as an
            // add row and these GONE settings never reach follower rows.
            holder.followerLastName.visibility = View.GONE
            holder.followerImage.background = holder.followerImage.context.getDrawable(typedValue.resourceId)
            holder.followerImage.setImageResource(R.drawable.ic_add_people)
            holder.removeBtnView.visibility = View.GONE

            holder.itemView.setOnClickListener { listener?.selectFollowers() }
        } else if (holder.itemViewType == Viewtype.EXISTING.rawValue) {
            // The first row is the "add" entry, so followers start at position 1
            val follower = followerList?.get(position - 1)
            holder.followerFirstName.text = follower?.firstName
            holder.followerLastName.text = follower?.lastName

            // The button is made visible again here because the add row hides it.
            holder.removeBtnView.visibility = View.VISIBLE
            val imageId = follower?.primaryImage?.id
            val defaultDrawable = R.drawable.user_profile_image_default
            val context = holder.followerImage.context
            val previewSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // One request manager builds both the full image and a lower-cost thumbnail scaled to
            // the preview width, and both are circle-cropped. If the buddy has no image id, the
            // model is null and Glide shows the default drawable instead.
            val requests = OAGlide.with(fragment)
            requests
                .load(imageId?.let { OAImage.builder(it).build() })
                .thumbnail(
                    requests
                        .load(imageId?.let { OAImage.builder(it).maintainAspectWidth(previewSize).build() })
                        .priority(Priority.LOW)
                        .circleCrop()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                )
                .priority(Priority.LOW)
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .circleCrop()
                .into(holder.followerImage)

            // The follower captured at bind time supplies the id, which is null when the follower
            // or its id is missing.
            holder.removeBtn.setOnClickListener { listener?.removeFollower(follower?.id) }
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, including the add row, because the position shift
     * makes finer-grained updates harder to compute.
     */
    fun updateFollowerList(followers: List<Buddy>?) {
        followerList = followers
        notifyDataSetChanged()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The views are looked up once per holder and reused on every rebind.
     */
    class BeaconFollowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val followerFirstName: TextView =
            itemView.findViewById(R.id.follower_first_name)
        val followerLastName: TextView =
            itemView.findViewById(R.id.follower_last_name)
        val followerImage: ImageView =
            itemView.findViewById(R.id.follower_image)
        val removeBtn: ImageButton =
            itemView.findViewById(R.id.remove_btn)
        val removeBtnView: FrameLayout =
            itemView.findViewById(R.id.remove_btn_view)
    }
}
