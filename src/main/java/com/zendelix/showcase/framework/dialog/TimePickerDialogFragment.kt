/*
 * Shows a system time picker and reports the confirmed time to a listener. newInstance stores the
 * starting hour, minute and clock format in the fragment arguments, onCreateDialog reads them back
 * to build the dialog, and the fragment itself receives the dialog's callback and forwards it.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

class TimePickerDialogFragment : BaseDialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Passes the fragment as well, so one host can tell several pickers apart.
     */
    interface OnSelectedTimeChangedListener {
        fun onSelectedTimeChanged(fragment: TimePickerDialogFragment, hourOfDay: Int, minute: Int)
    }

    @BaseFragment.FragmentBinding
    private var listener: OnSelectedTimeChangedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val cal = Calendar.getInstance()
        // Values come from the arguments when present, otherwise from the current time and locale
        val hour = arguments?.getInt("hour_of_day") ?: cal.get(Calendar.HOUR_OF_DAY)
        val minute = arguments?.getInt("minute") ?: cal.get(Calendar.MINUTE)
        val is24HourFormat = arguments?.getBoolean("is_24hour_view") ?: DateFormat.is24HourFormat(requireContext())

        return TimePickerDialog(activity, this, hour, minute, is24HourFormat)
    }

    /**
     * Called by the dialog once the user confirms; if no listener is bound, the chosen time is
     * dropped.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        listener?.onSelectedTimeChanged(this, hourOfDay, minute)
    }

    companion object {
        @JvmStatic
        fun newInstance(hourOfDay: Int, minute: Int, is24HourView: Boolean): TimePickerDialogFragment {
            val frag = TimePickerDialogFragment()

            val args = Bundle()
            // These keys must match those read in onCreateDialog; keeping them as arguments lets
            // the values survive the fragment being recreated.
            args.putInt("hour_of_day", hourOfDay)
            args.putInt("minute", minute)
            args.putBoolean("is_24hour_view", is24HourView)
            frag.arguments = args

            return frag
        }
    }
}
