package com.zendelix.showcase.content.editdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView

class EditSpecificDetailsModuleFragment : ModuleFragment(),
    EditExpositionView.Listener {

    interface Listener {
        fun onExpositionChanged(expositions: Set<Exposition>)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private var expositionView: EditExpositionView? = null
    private var cachedExpositions: HashSet<Exposition>? = null

    companion object {

        private const val ARG_EXPOSITION = "exposition"
        private const val ARG_RESOLVABLE_VIEWS = "resolvable_views"

        @JvmStatic
        fun newInstance(
            ooi: OoiDetailed, resolvableViews: List<ResolvableView>
        ): EditSpecificDetailsModuleFragment {

            // Enums are stored by ordinal, so reordering Exposition or ResolvableView changes what
            // saved bundles and arguments decode to, and an ordinal past the end throws when read
            // back.
            val bundle = Bundle().apply {
                putInt("module_title_id", R.string.details)
                putString("ooi_id", ooi.id)

                // Objects that are not tours get neither key, so no block is made visible and no
                // expositions are preset.
                if (ooi.type == OoiType.TOUR) {
                    val exposition = (ooi as? Tour)?.exposition
                    // A tour without exposition stores null here, which reads back as no cached
                    // selection.
                    putIntArray(ARG_EXPOSITION, exposition?.map { it.ordinal }?.toIntArray())
                    putIntArray(ARG_RESOLVABLE_VIEWS, resolvableViews.map { it.ordinal }.toIntArray())
                }
            }

            return EditSpecificDetailsModuleFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container).apply {
            val toolbar = findView(R.id.toolbar) as Toolbar
            setupToolbar(toolbar)

            expositionView = findView(R.id.edit_details_exposition) as EditExpositionView?
            expositionView?.setListener(this@EditSpecificDetailsModuleFragment)
        }

        // Saved state wins over arguments so user edits survive recreation. There is no fallback:
        // if nothing was cached at save time, the selection stays null even when arguments hold
        // values.
        cachedExpositions = if (savedInstanceState != null) {
            savedInstanceState.getIntArray(ARG_EXPOSITION)?.map { Exposition.values()[it] }?.toHashSet()
        } else {
            arguments?.getIntArray(ARG_EXPOSITION)?.map { Exposition.values()[it] }?.toHashSet()
        }

        // Only blocks listed here are shown; every other block keeps its visibility from the
        // layout.
        arguments?.getIntArray(ARG_RESOLVABLE_VIEWS)?.map { ResolvableView.values()[it] }?.forEach {
            when (it) {
                ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                    val block: View? = view.findView(R.id.edit_details_exposition_block)
                    block?.visibility = View.VISIBLE
                }
                ResolvableView.BELAY_BLOCK_EDIT -> {
                    val block: View? = view.findView(R.id.edit_details_belay_block)
                    block?.visibility = View.VISIBLE
                }

                else -> Logger.warn(javaClass.name, "Current Block not supported: ${it.mRawValue}")
            }
        }

        cachedExpositions?.apply {
            expositionView?.showExpositions(this, true)
        }

        expositionView?.setListener(this)

        return view.containerView.apply {
            onViewAttached(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray(ARG_EXPOSITION, cachedExpositions?.map { it.ordinal }?.toIntArray())
    }

    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionChanged(expositions)
        // Copied into a new set, so the state saved later does not depend on the caller's
        // collection.
        cachedExpositions = expositions.toHashSet()
    }
}
