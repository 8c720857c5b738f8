/*
 * newInstance stores the initial day and both bounds as millis in the arguments. onCreateDialog
 * opens a platform date picker on that day, limited to the bounds, with this fragment as its
 * callback. onDateSet then hands the picked day to the listener bound through
 * BaseFragment.FragmentBinding.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.Calendar;

/** Picks a day between a lower and an upper bound; the bound listener gets it in millis. */
public class DatePickerDialogFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

  public interface OnSelectedDateChangedListener {

    /** The picked day, at the time of day of the initial date. */
    void onSelectedDateChanged(DatePickerDialogFragment fragment, long newDate);
  }

  @BaseFragment.FragmentBinding
  private OnSelectedDateChangedListener listener;

  public static DatePickerDialogFragment newInstance(long date, long minDate, long maxDate) {
    Bundle args = new Bundle();
    args.putLong("date", date);
    args.putLong("min_date", minDate);
    args.putLong("max_date", maxDate);
    DatePickerDialogFragment fragment = new DatePickerDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private Calendar initialDate() {
    Calendar calendar = Calendar.getInstance();
    // Without a "date" argument the current time is used, in the default time zone.
    calendar.setTimeInMillis(requireArguments().getLong("date", System.currentTimeMillis()));
    return calendar;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Calendar calendar = initialDate();
    DatePickerDialog dialog = new DatePickerDialog(requireContext(), this,
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    dialog.getDatePicker().setMinDate(requireArguments().getLong("min_date"));
    dialog.getDatePicker().setMaxDate(requireArguments().getLong("max_date"));
    return dialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    Calendar calendar = initialDate();
    // set replaces only year, month and day, so an initial time of 14:30 stays 14:30 on whichever
    // day is picked.
    calendar.set(year, month, dayOfMonth);
    // When no listener was bound, the picked day is not passed on.
    if (listener != null) {
      listener.onSelectedDateChanged(this, calendar.getTimeInMillis());
    }
  }
}
