/*
 * Loads the user's profile from EditUserProfileViewModel and fills the first and last name once.
 * On save, it sends a copy with the edited names to the view model and then navigates back. The
 * newest profile is kept in user so that save builds on it.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.viewmodel.EditUserProfileViewModel

/** Edits the logged-in user's name; saving hands the changed profile to the profile sync. */
class EditProfileFragment : ModuleFragment() {

    private lateinit var viewModel: EditUserProfileViewModel
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EditUserProfileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_profile, inflater, container)
        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))
        val firstName = layout.findView<EditText>(R.id.edit_profile_first_name)
        val lastName = layout.findView<EditText>(R.id.edit_profile_last_name)
        // Fields are filled only from the first non-null profile of a fresh fragment. After a
        // restore, the EditTexts keep their restored text, and later profile updates never
        // overwrite what was typed.
        viewModel.userProfile().observe(safeViewLifecycleOwner) { profile ->
            if (user == null && profile != null && savedInstanceState == null) {
                firstName?.setText(profile.firstName)
                lastName?.setText(profile.lastName)
            }
            // Updated on every emission, so save builds on the newest profile.
            user = profile
        }
        layout.findView<Button>(R.id.edit_profile_save)?.setOnClickListener {
            // Before any profile arrives, save does nothing and the screen stays open.
            user?.let {
                // Empty fields are saved as empty strings. null is passed only when a field view
                // is missing.
                viewModel.updateData(it.newBuilder().firstName(firstName?.text?.toString()).lastName(lastName?.text?.toString()).build())
                navigateBack()
            }
        }
        val view = layout.containerView
        onViewAttached(view)
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() = EditProfileFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.edit) }
        }
    }
}
