/*
 * Builds an editor for a facility's signpost: four pick-list fields (pole, mounting, footing,
 * reachability) and two numeric pole dimensions (diameter, length). newInstance packs the current
 * values into the arguments, and onCreateView shows them as button subtexts. Each button opens an
 * AlertDialogFragment tagged with its key name, and onClick routes the result by that tag to the
 * pick-list or the dimension evaluator. Each accepted value updates the button, goes to the bound
 * Listener and is written to localSelectionCache, which is saved with the instance state and
 * overrides the argument texts when the view is rebuilt.
 */
package com.zendelix.showcase.content.edit

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.units2.UnitConversions
import com.zendelix.formatter.Formatter
import com.zendelix.formatter.LengthFormatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.EditFacilitySignpostViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.units.UnitSystem
import kotlin.math.roundToInt

/**
 * Acts as the listener for every dialog it shows, so all button presses come back through onClick.
 */
class EditFacilitySignpostModuleFragment : ModuleFragment(), AlertDialogFragment.Listener {

    /**
     * The progress dialog currently tracked; showProgress dismisses it before replacing or
     * clearing it.
     */
    private var progressDialogFragment: AlertDialogFragment? = null
    private lateinit var viewModel: EditFacilitySignpostViewModel
    private lateinit var lengthFormatter: LengthFormatter
    private lateinit var poleUnit: String
    /**
     * Decides both the numeric keyboard flags and whether entered dimensions are converted from
     * inches.
     */
    private var isImperial: Boolean = false

    /**
     * Receives each committed change; when it is null, the button text and cache are still
     * updated.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Keyed by enum name, the same string used as the dialog tag and the cache key, so a key from
     * any of these can find its button. A value is null when the layout lacks that view.
     */
    private val btnMap = mutableMapOf<String, SelectionButton?>()
    /**
     * Holds two entries per key: the last selected index as an Int under the key name, and the
     * shown subtext as a String under the name plus SUBTEXT_KEY_SUFFIX.
     */
    private var localSelectionCache: Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(EditFacilitySignpostViewModel::class.java)

        val formatter = Formatter.create(requireContext())
        lengthFormatter = formatter.lengthFormatter
        poleUnit = formatter.lengthFormatter.poleUnit()
        isImperial = formatter.unitSystem == UnitSystem.IMPERIAL
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_facility_signpost_module, inflater, container)

        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))

        val poleButton = layout.findView<SelectionButton>(R.id.btn_pole)?.apply {
            setOnClickListener {
                showSignpostDataSelectionDialog(SignpostDataKey.POLE, viewModel.getPoles())
            }
        }
        btnMap[SignpostDataKey.POLE.name] = poleButton

        val mountingButton = layout.findView<SelectionButton>(R.id.btn_mounting)?.apply {
            setOnClickListener {
                showSignpostDataSelectionDialog(SignpostDataKey.MOUNTING, viewModel.getMountings())
            }
        }
        btnMap[SignpostDataKey.MOUNTING.name] = mountingButton

        val footingButton = layout.findView<SelectionButton>(R.id.btn_footing)?.apply {
            setOnClickListener {
                showSignpostDataSelectionDialog(SignpostDataKey.FOOTING, viewModel.getFootings())
            }
        }
        btnMap[SignpostDataKey.FOOTING.name] = footingButton

        val reachabilityButton = layout.findView<SelectionButton>(R.id.btn_reachability)?.apply {
            setOnClickListener {
                showSignpostDataSelectionDialog(SignpostDataKey.REACHABILITY, viewModel.getReachabilities())
            }
        }
        btnMap[SignpostDataKey.REACHABILITY.name] = reachabilityButton

        val diameterButton = layout.findView<SelectionButton>(R.id.btn_diameter)?.apply {
            val diameterUnit = PlaceholderFormatter.from(requireContext(), R.string.diameter_unit).unitParam(poleUnit).format()
            text = diameterUnit
            setOnClickListener {
                // The tag routes the answer to evaluateSignpostDimensionDialog. Imperial input
                // allows a decimal point, while metric input allows a sign but no decimal point.
                showDialog(
                    AlertDialogFragment.builder()
                        .textInput(true)
                        .textInputHint(diameterUnit)
                        .textInputType(InputType.TYPE_CLASS_NUMBER or if (isImperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .positiveButton(getString(R.string.assume))
                        .negativeButton(getString(R.string.cancel))
                        .build(),
                    SignpostDimensionKey.DIAMETER.name
                )
            }
        }
        btnMap[SignpostDimensionKey.DIAMETER.name] = diameterButton

        val lengthButton = layout.findView<SelectionButton>(R.id.btn_length)?.apply {
            val lengthUnit = PlaceholderFormatter.from(requireContext(), R.string.polelength_unit).unitParam(poleUnit).format()
            text = lengthUnit
            setOnClickListener {
                showDialog(
                    AlertDialogFragment.builder()
                        .textInput(true)
                        .textInputHint(lengthUnit)
                        .textInputType(InputType.TYPE_CLASS_NUMBER or if (isImperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .positiveButton(getString(R.string.assume))
                        .negativeButton(getString(R.string.cancel))
                        .build(),
                    SignpostDimensionKey.LENGTH.name
                )
            }
        }
        btnMap[SignpostDimensionKey.LENGTH.name] = lengthButton

        // Initialize texts from existing values
        arguments?.also { arguments ->
            poleButton?.subText = BundleUtils.getPlatformDataObject(arguments, SignpostDataKey.POLE.name)?.title
            mountingButton?.subText = BundleUtils.getPlatformDataObject(arguments, SignpostDataKey.MOUNTING.name)?.title
            footingButton?.subText = BundleUtils.getPlatformDataObject(arguments, SignpostDataKey.FOOTING.name)?.title
            reachabilityButton?.subText = BundleUtils.getPlatformDataObject(arguments, SignpostDataKey.REACHABILITY.name)?.title

            // getInt yields 0 for a missing key, and newInstance stores 0 when the facility has no
            // value, so only positive dimensions are shown.
            val diameter = arguments.getInt(SignpostDimensionKey.DIAMETER.name)
            if (diameter > 0) {
                diameterButton?.subText = lengthFormatter.poleValue(diameter)
            }
            val length = arguments.getInt(SignpostDimensionKey.LENGTH.name)
            if (length > 0) {
                lengthButton?.subText = lengthFormatter.poleValue(length)
            }
        }

        // This runs after the argument texts are set, so edits saved before recreation replace the
        // original values rather than being overwritten by them.
        localSelectionCache = savedInstanceState?.getBundle(ARG_LOCAL_SELECTION_CACHE) ?: localSelectionCache
        btnMap.forEach { (key, button) ->
            val subTextKey = key + SUBTEXT_KEY_SUFFIX
            if (localSelectionCache.containsKey(subTextKey)) {
                button?.subText = localSelectionCache.getString(subTextKey)
            }
        }

        val containerView = layout.containerView
        onViewAttached(containerView)
        return containerView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Keeps a progress dialog from outliving the view it was shown for.
        showProgress(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(ARG_LOCAL_SELECTION_CACHE, localSelectionCache)
    }

    private fun showProgress(progress: Boolean) {
        // The dismiss comes first, so at most one progress dialog is tracked. Called with false,
        // this only hides the current one. The state-loss variant also works after the state has
        // been saved.
        progressDialogFragment?.dismissAllowingStateLoss()

        if (progress) {
            AlertDialogFragment.builder().progress(true)
                .build()
                .let { newDialog ->
                    progressDialogFragment = newDialog
                    if (newDialog != null) {
                        showDialog(newDialog, null)
                    }
                }
        }
    }

    /**
     * Shows a progress dialog until the list arrives, then opens a single-choice dialog. A null
     * list instead resets the view model and shows a toast.
     */
    private fun showSignpostDataSelectionDialog(signpostDataKey: SignpostDataKey, data: LiveData<List<PlatformDataObject>>) {
        showProgress(true)

        // Observing with the view lifecycle owner stops updates once the view is destroyed. Every
        // emission opens a new choice dialog.
        data.observe(safeViewLifecycleOwner, Observer { values ->
            showProgress(false)
            values?.also {
                // index 0 is the "not specified" entry without an id
                val items = it.asSequence().map { it.title }.toMutableList().apply {
                    // items and tags stay parallel: index 0 is the placeholder with a null tag,
                    // and list entry i sits at index i + 1.
                    add(0, getString(R.string.notSpecified))
                }
                val tags = it.asSequence().map { it.id }.toMutableList().apply {
                    add(0, null)
                }

                val selectedValue = arguments?.let { arguments -> BundleUtils.getPlatformDataObject(arguments, signpostDataKey.name) }

                // Order of precedence: an index chosen earlier in this session, then the position
                // of the argument's id, then 0. If the argument's id matches the third list entry,
                // indexOf gives 3. An id absent from the list gives -1, which the dialog call maps
                // to 0.
                val selectionIndex = when {
                    localSelectionCache.containsKey(signpostDataKey.name) -> localSelectionCache.getInt(signpostDataKey.name, 0)
                    selectedValue != null -> tags.indexOf(selectedValue.id)
                    else -> 0
                }

                showDialog(
                    AlertDialogFragment.builder()
                        .singleChoiceItems(items, if (selectionIndex == -1) 0 else selectionIndex)
                        .positiveButton(getString(R.string.ok))
                        .autoDismissOnSingleChoice(true)
                        .tags(tags)
                        .build(),
                    signpostDataKey.name
                )
            } ?: run {
                viewModel.reset()
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Returns false when the tag is not a pick-list key, so onClick can try the dimension
     * evaluator. It also returns false when tags and items differ in size or the index is out of
     * range, and then nothing changes.
     */
    private fun evaluateSignpostDataSelectionDialog(fragment: AlertDialogFragment, selectedIndex: Int): Boolean {
        val type = SignpostDataKey.from(fragment.tag) ?: return false

        val tags = fragment.tags ?: return false
        val items = fragment.items ?: return false
        if (tags.size != items.size || selectedIndex < 0 || selectedIndex >= items.size) return false

        val selectedData = PlatformDataObject.builder()
            .id(tags[selectedIndex])
            .title(fragment.items?.get(selectedIndex))
            .build()
            .let {
                // Index 0 or an invalid object becomes null, meaning "not specified": the subtext
                // is cleared and the listener gets null.
                if (!it.isValid || selectedIndex <= 0) {
                    null
                } else {
                    it
                }
            }

        btnMap[type.name]?.subText = selectedData?.title
        localSelectionCache.putString(type.name + SUBTEXT_KEY_SUFFIX, selectedData?.title?.toString())
        listener?.onSignpostDataChanged(type, selectedData)
        // Reopening this dialog preselects this index through the first branch of selectionIndex.
        localSelectionCache.putInt(type.name, selectedIndex)
        return true
    }

    /**
     * Any click on a dimension-tagged dialog counts as handled. A non-positive button returns
     * before anything changes.
     */
    private fun evaluateSignpostDimensionDialog(fragment: AlertDialogFragment, which: Int): Boolean {
        val type = SignpostDimensionKey.from(fragment.tag) ?: return false

        if (which != DialogInterface.BUTTON_POSITIVE) return true

        // Empty or unparseable input gives null, which clears the subtext and reports null.
        // Imperial example: 12 in becomes 1 ft, 0.3048 m, 304.8 mm and rounds to 305. Metric input
        // is only rounded, so 30.6 becomes 31.
        val value = fragment.editTextInput
            ?.toDoubleOrNull()
            ?.let {  if (isImperial) {
                // inches to the stored millimetres
                UnitConversions.length().run { metersToMillimeters(feetToMeters(it / 12)) }.roundToInt()
            } else {
                it.roundToInt()
            }
            }
        // Uses the same poleValue formatting as the initial argument values, so both show the same
        // way.
        val formattedValue = value?.let { lengthFormatter.poleValue(it) }

        btnMap[type.name]?.subText = formattedValue
        localSelectionCache.putString(type.name + SUBTEXT_KEY_SUFFIX, formattedValue?.toString())
        listener?.onSignpostDimensionChanged(type, value)
        // The value stored here is always DialogInterface.BUTTON_POSITIVE, because other buttons
        // have already returned.
        localSelectionCache.putInt(type.name, which)

        return true
    }

    /**
     * Any progress dialog is closed before the result is handled. A progress dialog's click has no
     * matching tag, so both evaluators return false.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        showProgress(false)

        fragment.dismiss()

        // The || short-circuits, so the dimension evaluator runs only when the pick-list evaluator
        // returns false.
        evaluateSignpostDataSelectionDialog(fragment, which) || evaluateSignpostDimensionDialog(fragment, which)
    }

    interface Listener {

        fun onSignpostDataChanged(key: SignpostDataKey, data: PlatformDataObject?)
        fun onSignpostDimensionChanged(key: SignpostDimensionKey, value: Int?)
    }

    enum class SignpostDataKey {
        POLE, MOUNTING, FOOTING, REACHABILITY;

        companion object {

            /**
             * Returns null for a null tag or any name outside this enum.
             */
            fun from(value: String?): SignpostDataKey? {
                return values().find { it.name == value }
            }
        }
    }

    enum class SignpostDimensionKey {
        DIAMETER, LENGTH;

        companion object {

            fun from(value: String?): SignpostDimensionKey? {
                return values().find { it.name == value }
            }
        }
    }

    companion object {
        const val ARG_LOCAL_SELECTION_CACHE = "local_selection_cache"
        private const val SUBTEXT_KEY_SUFFIX = "_subtext"

        @JvmStatic
        fun newInstance(facility: Facility): EditFacilitySignpostModuleFragment = EditFacilitySignpostModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.signpost)
                BundleUtils.put(this, SignpostDataKey.POLE.name, facility.signpostInfo?.pole?.poleType)
                BundleUtils.put(this, SignpostDataKey.FOOTING.name, facility.signpostInfo?.pole?.footingType)
                BundleUtils.put(this, SignpostDataKey.MOUNTING.name, facility.signpostInfo?.pole?.mountingType)
                BundleUtils.put(this, SignpostDataKey.REACHABILITY.name, facility.signpostInfo?.reachabilityType)
                putInt(SignpostDimensionKey.DIAMETER.name, facility.signpostInfo?.pole?.diameter ?: 0)
                putInt(SignpostDimensionKey.LENGTH.name, facility.signpostInfo?.pole?.length ?: 0)
            }
        }
    }
}
