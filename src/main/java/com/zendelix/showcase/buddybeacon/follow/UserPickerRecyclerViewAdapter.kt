/*
 * Binds the picker's users to check boxes and collects the ticked ids. setUsers and
 * setExistingUserIds replace their data and redraw every row. onBindViewHolder combines both sets:
 * current followers are shown ticked and locked, and other rows toggle membership in selectedIds.
 * getSelectedUserIds gives only the new picks. createHeaderDecoration reads the headers present
 * when it is called, so call it after setUsers.
 */
package com.zendelix.showcase.buddybeacon.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.adapter.HeaderViewItemDecoration

/**
 * The users found for the picker, each to tick. Users who already follow are shown ticked and
 * cannot be picked again; the picked ones are [getSelectedUserIds].
 */
internal class UserPickerRecyclerViewAdapter(private val fragment: BaseFragment) :
    RecyclerView.Adapter<UserPickerRecyclerViewAdapter.UserViewHolder>() {

    private var users: List<User> = emptyList()
    private var headers: Map<Int, String> = emptyMap()
    private var existingIds: Set<String> = emptySet()
    /**
     * A linked set keeps ticks in the order they were made, and a user ticked twice is stored
     * once.
     */
    private val selectedIds = linkedSetOf<String>()

    fun setUsers(users: List<User>, headers: Map<Int, String>) {
        this.users = users
        this.headers = headers
        notifyDataSetChanged()
    }

    fun setExistingUserIds(ids: List<String>?) {
        existingIds = ids.orEmpty().toSet()
        notifyDataSetChanged()
    }

    fun clear() = setUsers(emptyList(), emptyMap())

    /**
     * Existing followers are removed at read time. Example: with ticked {a, b} and existing {b},
     * the result is [a].
     */
    fun getSelectedUserIds(): List<String> = selectedIds.filterNot { existingIds.contains(it) }

    /**
     * Returns null when there are no headers, so no decoration is needed.
     */
    fun createHeaderDecoration(context: Context): RecyclerView.ItemDecoration? =
        if (headers.isEmpty()) null else HeaderViewItemDecoration(context, headers)

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_picker, parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        val id = user.id
        val existing = existingIds.contains(id)
        // The old listener is removed first. Otherwise setting isChecked on a recycled row would
        // fire it and add or remove the previous user's id.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = listOfNotNull(user.firstName, user.lastName).joinToString(" ")
        // An existing follower shows ticked even though it is never in selectedIds.
        holder.check.isChecked = existing || selectedIds.contains(id)
        holder.check.isEnabled = !existing
        holder.check.setOnCheckedChangeListener { _, checked -> if (checked) selectedIds += id else selectedIds -= id }
        // Glide loads the image with the fragment's lifecycle. A user without a primary image
        // gives a null model, and the default profile drawable shows instead.
        OAGlide.with(fragment)
            .load(user.primaryImage?.id?.let { OAImage.builder(it).build() })
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(holder.image)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.user_picker_image)
        val check: CheckBox = itemView.findViewById(R.id.user_picker_check)
    }
}
