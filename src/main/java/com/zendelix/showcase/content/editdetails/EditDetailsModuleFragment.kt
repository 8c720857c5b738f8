package com.zendelix.showcase.content.editdetails

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.ratingInfoBuilder
import com.zendelix.showcase.framework.util.LocationConverter
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.EditDetailsViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SelectionModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.DatePickerDialogFragment
import com.zendelix.showcase.framework.dialog.TimePickerDialogFragment
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.SeasonsView
import java.util.ArrayList
import java.util.Calendar

/**
 * A module for editing the details of a tour.
 *
 * Use the companion [EditDetailsModuleFragment.newInstance] function
 * to create an instance of this fragment.
 */
class EditDetailsModuleFragment :
    ModuleFragment(),
    DatePickerDialogFragment.OnSelectedDateChangedListener,
    TimePickerDialogFragment.OnSelectedTimeChangedListener,
    SelectionModuleFragment.SelectionListener {

    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null

    private var bestSeasonsView: SeasonsView? = null
    private var skiingTechniqueButton: SelectionButton? = null
    private var lastGroomingButton: SelectionButton? = null

    // Values edited through component views
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    private var attributeContainer: LinearLayout? = null

    private var selectedAttributes: MutableList<String>? = null

    // Values edited through a picker
    private var lastGrooming: Long? = null
    private var skiingTechniques: List<SkiingTechnique>? = null

    private var categoryId: String? = null

    // A helper object to postpone the set of lastGrooming to after the time has been chosen as well
    private var temporaryLastGrooming: Long? = null

    private lateinit var dateFormatter: DateFormatter

    private val dateFormatterFlags = 21

    private lateinit var viewModel: EditDetailsViewModel

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Receives each edit as it happens. This fragment does not return a final result.
     */
    interface Listener {
        fun onSeasonChanged(season: Season)
        fun onWinterInfoChanged(winterInfo: WinterInfo)
        fun onRatingInfoValueChanged(
            ratingInfoKey: RatingInfoKey,
            value: Int
        )

        // Attributes edited through a modal tag picker
        fun onAttributeStateChanged(item: TreePickerFragment.TreeItem?, selected: Boolean)
    }

    /**
     * Identifies which classification changed in onRatingInfoValueChanged.
     */
    enum class RatingInfoKey {
        EXPERIENCE, LANDSCAPE, STAMINA, TECHNIQUE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
        dateFormatter = Formatter.create(requireContext()).dateFormatter

        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState,
                "rating_info")
            // Season is stored wrapped in SeasonParcelable. Any other parcelable under this key
            // gives a null season.
            season = (savedInstanceState.getParcelable<Parcelable>(
                "season") as? SeasonParcelable)?.value()
            selectedAttributes = savedInstanceState.getStringArrayList(
                "selected_attributes")
            // getLong yields 0 when the key is absent, and onSaveInstanceState writes 0 for null,
            // so a restored value of 0 stands for "no grooming date".
            lastGrooming = savedInstanceState.getLong("last_grooming")
            skiingTechniques = savedInstanceState.getStringArrayList("skiing_technique")
                ?.map { SkiingTechnique.valueOf(it) }?.let { ArrayList(it) }
            categoryId = savedInstanceState.getString("category_id")
            temporaryLastGrooming = savedInstanceState.getLong("temporary_last_grooming")
        } else {
            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it,
                "rating_info") }
            season = arguments?.getParcelable<SeasonParcelable>(
                "season")?.value()
            // On a fresh start the list is always mutable and non-null, so later selections can be
            // added. onSaveInstanceState always writes it, so a restore keeps it non-null.
            selectedAttributes = arguments?.getStringArrayList(
                "selected_attributes")?.toMutableList() ?: mutableListOf()
            // With arguments present but no "last_grooming" key, getLong yields 0L rather than
            // null. The display below treats 0 as unset.
            lastGrooming = arguments?.getLong("last_grooming")
            skiingTechniques = arguments?.getStringArrayList("skiing_technique")
                ?.map { SkiingTechnique.valueOf(it) }?.toMutableList() ?: mutableListOf()
            categoryId = arguments?.getString("category_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_edit_details_module, inflater, container
        ).apply {
            setupToolbar(findView<Toolbar>(R.id.toolbar))
        }

        experienceView = layoutHolder.findView(R.id.edit_tour_experience)
        landscapeView = layoutHolder.findView(R.id.edit_tour_landscape)
        staminaView = layoutHolder.findView(R.id.edit_tour_stamina)
        techniqueView = layoutHolder.findView(R.id.edit_tour_technique)
        skiingTechniqueButton =
            layoutHolder.findView(R.id.btn_skiing_technique)
        lastGroomingButton = layoutHolder.findView(R.id.btn_last_grooming)
        bestSeasonsView = layoutHolder.findView(R.id.edit_tour_best_season)
        attributeContainer =
            layoutHolder.findView(R.id.edit_details_attribute_container)

        // RatingInfo

        if (ratingInfo == null) {
            // A default instance is needed because the listeners below update through
            // ratingInfo?.newBuilder(). On null, every edit would be dropped silently.
            ratingInfo = ratingInfo.ratingInfoBuilder().build()
        }
        experienceView?.setClassification(ratingInfo?.experience ?: 0)
        landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
        staminaView?.setClassification(ratingInfo?.stamina ?: 0)
        techniqueView?.setClassification(ratingInfo?.technique ?: 0)

        experienceView?.setListener(object : ClassificationView.Listener {
            override fun onClassificationChanged(newValue: Int) {
                listener?.onRatingInfoValueChanged(
                    RatingInfoKey.EXPERIENCE, newValue
                )
                // Listeners are told first, and the local copy is then rebuilt so it survives
                // onSaveInstanceState.
                ratingInfo = ratingInfo?.newBuilder()?.experience(newValue)?.build()
            }
        })
        landscapeView?.setListener(object : ClassificationView.Listener {
            override fun onClassificationChanged(newValue: Int) {
                listener?.onRatingInfoValueChanged(
                    RatingInfoKey.LANDSCAPE, newValue
                )
                ratingInfo = ratingInfo?.newBuilder()?.landscape(newValue)?.build()
            }
        })
        staminaView?.setListener(object : ClassificationView.Listener {
            override fun onClassificationChanged(newValue: Int) {
                listener?.onRatingInfoValueChanged(
                    RatingInfoKey.STAMINA, newValue
                )
                ratingInfo = ratingInfo?.newBuilder()?.stamina(newValue)?.build()
            }
        })
        techniqueView?.setListener(object : ClassificationView.Listener {
            override fun onClassificationChanged(newValue: Int) {
                listener?.onRatingInfoValueChanged(
                    RatingInfoKey.TECHNIQUE, newValue
                )
                ratingInfo = ratingInfo?.newBuilder()?.technique(newValue)?.build()
            }
        })

        // WinterInfo

        val layoutWinterInfo: ViewGroup? =
            layoutHolder.findView(R.id.layout_winter_info)
        // The winter section stays hidden unless the category's resolvable views include
        // cross-country technique or last grooming.
        layoutWinterInfo?.visibility = View.GONE

        categoryId?.also { safeCategoryId ->
            if (resources.getBoolean(R.bool.dms__enabled)) {
                viewModel.getResolvableViews(safeCategoryId).observe(viewLifecycleOwner,
                    Observer { resolvableViews ->
                        if (resolvableViews.contains(
                                ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT
                            )
                        ) {
                            layoutWinterInfo?.visibility = View.VISIBLE

                            skiingTechniqueButton?.visibility = View.VISIBLE
                            skiingTechniqueButton?.subText =
                                getSkiingTechniqueString()?.joinToString(", ")
                            skiingTechniqueButton?.setOnClickListener {
                                val itemClassic = TreePickerFragment.TreeItem(
                                    resources.getString(R.string.classic), SkiingTechnique.CLASSIC.name, null, -1, null
                                )
                                itemClassic.selected = skiingTechniques?.contains(SkiingTechnique.CLASSIC)
                                    ?: false
                                val itemSkating = TreePickerFragment.TreeItem(
                                    resources.getString(R.string.skating), SkiingTechnique.SKATING.name, null, -1, null
                                )
                                itemSkating.selected = skiingTechniques?.contains(SkiingTechnique.SKATING)
                                    ?: false
                                val treeItems = listOf(itemClassic, itemSkating)

                                val skiingTechniqueFragment = SelectionModuleFragment.newInstance(
                                    treeItems, false, false
                                )
                                skiingTechniqueFragment.enterTransition = Transitions.createTransition(
                                    requireContext(), Gravity.END
                                )
                                // The transaction is committed only while the fragment is usable,
                                // so a click after the fragment is torn down does nothing.
                                if (LocationConverter.canCommitTransaction(this)) {
                                    childFragmentManager
                                        .beginTransaction()
                                        .replace(R.id.fragment_container_sub_module, skiingTechniqueFragment, "skiing_technique_picker")
                                        .addToBackStack(null)
                                        .commit()
                                }
                            }
                        }
                        if (resolvableViews.contains(
                                ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING
                            )
                        ) {
                            layoutWinterInfo?.visibility = View.VISIBLE

                            lastGroomingButton?.visibility = View.VISIBLE
                            val date = lastGrooming ?: 0L
                            // A timestamp of 0 is the "not set" marker, so the button shows no sub
                            // text instead of the epoch date.
                            val lastGroomingString = if (date != 0L) {
                                dateFormatter.fromMillis(date)
                                    .formatWithFlags(dateFormatterFlags)
                            } else null
                            lastGroomingButton?.subText = lastGroomingString
                            lastGroomingButton?.setOnClickListener {
                                val selectedTimestamp = Calendar.getInstance().timeInMillis
                                // The maximum is now, so grooming dates in the future cannot be
                                // picked. The minimum of 0 allows any date from the epoch on.
                                val maxTimestamp = Calendar.getInstance()
                                    .timeInMillis
                                // Selected date will be temporarily stored in a helper variable to be set when time has been selected as well
                                val dialog = DatePickerDialogFragment.newInstance(
                                    selectedTimestamp, 0L, maxTimestamp
                                )
                                showDialog(dialog, DatePickerDialogFragment::class.java.name)
                            }
                        }
                    })
            }
        }

        // Seasons

        if (season == null) {
            season = LocationConverter.seasonBuilder(season).build()
        }
        // The view returns the season it actually shows, which becomes the edited value.
        season = bestSeasonsView?.select(
            SeasonsView.Mode.TWO_STATE_TOGGLE,
            season
        )
        bestSeasonsView?.setListener(object : SeasonsView.Listener {
            override fun onSeasonSelected(season: Season) {
                listener?.onSeasonChanged(season)
                this@EditDetailsModuleFragment.season = season
            }
        })

        onViewAttached(layoutHolder.containerView)

        return layoutHolder.containerView
    }

    private fun getSkiingTechniqueString(): List<String>? {
        // Techniques other than SKATING and CLASSIC have no label and are left out of the button
        // text.
        return skiingTechniques?.mapNotNull {
            when (it) {
                SkiingTechnique.SKATING -> resources.getString(R.string.skating)
                SkiingTechnique.CLASSIC -> resources.getString(R.string.classic)
                else -> null
            }
        }
    }

    private fun notifyWinterInfoChanged() {
        listener?.onWinterInfoChanged(
            WinterInfo.builder()
                .crossCountrySkiingTechniques(skiingTechniques?.toSortedSet() ?: emptySet())
                .lastGrooming(lastGrooming?.let { millis ->
                    TimestampUtils.iso8601Timestamp(millis)
                })
                .build()
        )
    }

    override fun onSelectedDateChanged(
        fragment: DatePickerDialogFragment?,
        selectedDate: Long
    ) {
        // The date is set but we also want a time to be set before assigning the date to lastGrooming

        temporaryLastGrooming = selectedDate
        // This runs before the time is picked, so listeners receive the earlier lastGrooming; the
        // new date reaches them only after onSelectedTimeChanged.
        notifyWinterInfoChanged()
        val cal = Calendar.getInstance()
        showDialog(
            TimePickerDialogFragment.newInstance(
                cal[Calendar.HOUR_OF_DAY],
                cal[Calendar.MINUTE],
                DateFormat.is24HourFormat(
                    requireContext()
                )
            ),
            TimePickerDialogFragment::class.java.name
        )
    }

    override fun onSelectedTimeChanged(
        fragment: TimePickerDialogFragment,
        hourOfDay: Int,
        minute: Int
    ) {
        val cal: Calendar = Calendar.getInstance()
        // With no date chosen first, the base is 0 millis, so the chosen hour and minute are
        // applied to the epoch day in the device time zone. Seconds and milliseconds are kept from
        // the date pick.
        cal.timeInMillis = temporaryLastGrooming ?: 0L
        // Only hour and minute are replaced: a time of 14:30 keeps the stored day and moves its
        // clock to 14:30.
        cal[Calendar.HOUR_OF_DAY] = hourOfDay
        cal[Calendar.MINUTE] = minute
        lastGrooming = cal.timeInMillis

        lastGroomingButton?.subText =
            dateFormatter.fromMillis(lastGrooming ?: 0L).formatWithFlags(dateFormatterFlags)
        notifyWinterInfoChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        categoryId?.also { safeCategoryId ->
            viewModel.getTags(safeCategoryId).observe(
                viewLifecycleOwner, TagGroupObserver()
            )
        }
    }

    override fun onItemSelectionChanged(
        fragment: SelectionModuleFragment?,
        item: TreePickerFragment.TreeItem?,
        selected: Boolean,
        allSelectedItems: MutableList<TreePickerFragment.TreeItem>?
    ) {
        // The skiing picker is told apart from tag-group pickers only by this fragment tag, which
        // must match the one used in the replace call above.
        if (fragment?.tag == "skiing_technique_picker") {
            skiingTechniques = allSelectedItems?.map { SkiingTechnique.valueOf(it.key) }?.toMutableList() ?: mutableListOf()
            skiingTechniqueButton?.subText = getSkiingTechniqueString()?.joinToString(", ")
            notifyWinterInfoChanged()
        }
        else {
            // The button is found by the same tag that was used for the picker fragment, and its
            // sub text then lists every selected title.
            attributeContainer?.findViewWithTag<SelectionButton>(fragment?.tag)?.let {
                val selectedText = allSelectedItems?.joinToString(", ") { it.title }
                it.subText = selectedText
            }
            // A null item tag is never added, and removing it leaves the list unchanged.
            if (selected && item?.tag != null) {
                selectedAttributes?.add(item.tag)
            } else {
                selectedAttributes?.remove(item?.tag)
            }
            listener?.onAttributeStateChanged(item, selected)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        BundleUtils.put(savedInstanceState,
            "rating_info", ratingInfo)
        savedInstanceState.putParcelable("season", SeasonParcelable(season))
        savedInstanceState.putStringArrayList(
            "selected_attributes", ArrayList(selectedAttributes ?: emptyList())
        )
        // Null is written as 0, the "unset" marker read back in onCreate.
        savedInstanceState.putLong("last_grooming", lastGrooming ?: 0L)
        savedInstanceState.putString("category_id", categoryId)
        savedInstanceState.putStringArrayList(
            "skiing_technique", ArrayList(skiingTechniques?.map { it.name } ?: emptyList())
        )
        // A pending date is saved too, so a time picked after recreation still has its day.
        savedInstanceState.putLong("temporary_last_grooming", temporaryLastGrooming ?: 0L)
    }

    /**
     * Tag buttons holds a picker with all tags in a TagGroup that can be edited.
     */
    internal inner class TagGroupObserver : Observer<List<TagGroup>> {
        override fun onChanged(tagGroups: List<TagGroup>) {
            addTagGroupButtons(tagGroups)
        }

        private fun addTagGroupButtons(tagGroups: List<TagGroup>) {
            // Each emission appends one button per group to the container without removing earlier
            // ones.
            for ((i, group) in tagGroups.withIndex()) {
                val tagButton = SelectionButton(requireContext())
                tagButton.text = group.title
                // Title plus index keeps button tags distinct when group titles repeat, for
                // example "Trail" at index 2 becomes "Trail2". The same string is the picker
                // fragment tag that onItemSelectionChanged uses to find this button again.
                val tag = group.title.plus(i)
                tagButton.tag = tag
                val selectedTitles = mutableListOf<String>()
                // Selection state is copied from selectedAttributes once, when the button is
                // built. The picker reuses these same items on every click.
                val treeItems = group.tags.map { tag ->
                    val treeItem: TreePickerFragment.TreeItem = TreePickerFragment.TreeItem(
                        tag.title, tag.name, null, -1, null
                    )
                    // Attribute names saved by newInstance are matched against tag names here.
                    if (selectedAttributes?.contains(tag.name) == true) {
                        treeItem.selected = true
                        selectedTitles.add(tag.title)
                    }
                    treeItem
                }
                tagButton.setOnClickListener {
                    val tagPickerFragment = SelectionModuleFragment.newInstance(treeItems, false, false)
                    tagPickerFragment.enterTransition = Transitions.createTransition(requireContext(), Gravity.END)
                    if (LocationConverter.canCommitTransaction(this@EditDetailsModuleFragment)) {
                        childFragmentManager
                            .beginTransaction()
                            .replace(R.id.fragment_container_sub_module, tagPickerFragment, tag)
                            .addToBackStack(null)
                            .commit()
                    }
                }
                tagButton.subText = selectedTitles.joinToString(", ")
                attributeContainer?.addView(tagButton)
            }
        }
    }

    companion object {
        /**
         * Creates a new instance with data from a [Tour].
         */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditDetailsModuleFragment {
            return EditDetailsModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id",
                        R.string.details
                    )
                    putString("category_id",
                        ooi.category.id
                    )
                    // Only tours carry rating, attributes, season and winter info. Other types
                    // pass only title and category, and the fields above fall back to defaults.
                    if (ooi.type === OoiType.TOUR) {
                        val tour = ooi as? Tour
                        // RatingInfo
                        BundleUtils.put(this,
                            "rating_info", tour?.ratingInfo
                        )
                        tour?.properties?.also { attributes ->
                            putStringArrayList(
                                "selected_attributes",
                                ArrayList(attributes.map { it.name })
                            )
                        }

                        // Seasons
                        putParcelable(
                            "season",
                            SeasonParcelable(
                                tour?.season
                            )
                        )

                        // Winter info
                        tour?.winterInfo?.also { winterInfo ->
                            winterInfo.crossCountrySkiingTechniques?.also { techniques ->
                                val text = techniques.map { skiingTechnique -> skiingTechnique.name }
                                putStringArrayList(
                                    "skiing_technique",
                                    ArrayList(text)
                                )
                            }
                            winterInfo.lastGrooming?.also { lastGrooming ->
                                putLong(
                                    "last_grooming",
                                    TimestampUtils.millisFromIso8601Timestamp(
                                        lastGrooming
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
