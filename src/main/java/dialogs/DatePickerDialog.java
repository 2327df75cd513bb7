package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.mayer.esale3.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks one day, optionally between a lowest and a highest date. OK reports BUTTON_POSITIVE; the
 * host reads the day with getDate or getCalendar.
 */
public final class DatePickerDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	private DatePicker datePicker;

	public DatePickerDialog() {
	}

	/**
	 * The day shown first; null means today.
	 */
	public void setDate(Date date) {
		getArgs().putSerializable("esale:date", date);

		if (datePicker != null && date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * The lowest day that can be picked, also the reference of getReferenceCalendar; null means none.
	 */
	public void setMinDate(Date date) {
		getArgs().putSerializable("esale:minDate", date);

		if (datePicker != null && date != null) {
			datePicker.setMinDate(date.getTime());
		}
	}

	/**
	 * The highest day that can be picked; null means none.
	 */
	public void setMaxDate(Date date) {
		getArgs().putSerializable("esale:maxDate", date);

		if (datePicker != null && date != null) {
			datePicker.setMaxDate(date.getTime());
		}
	}

	/**
	 * The picked day at midnight.
	 */
	public Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		if (datePicker != null) {
			calendar.clear();
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		} else {
			Date date = (Date)getArgs().getSerializable("esale:date");
			if (date != null) {
				calendar.setTime(date);
			}
			startOfDay(calendar);
		}
		return calendar;
	}

	public Date getDate() {
		return getCalendar().getTime();
	}

	/**
	 * The lowest date at midnight, or today when there is none.
	 */
	public Calendar getReferenceCalendar() {
		Calendar calendar = Calendar.getInstance();
		Date min = (Date)getArgs().getSerializable("esale:minDate");
		if (min != null) {
			calendar.setTime(min);
		}
		startOfDay(calendar);
		return calendar;
	}

	private static void startOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_date_picker, container, false);

		datePicker = (DatePicker)v.findViewById(R.id.datePicker);

		// The limits go first, so the day set next is not moved by them.
		Bundle args = getArgs();
		setMinDate((Date)args.getSerializable("esale:minDate"));
		setMaxDate((Date)args.getSerializable("esale:maxDate"));
		setDate((Date)args.getSerializable("esale:date"));

		bindButtons(v, this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		datePicker = null;
	}

	@Override
	public void onClick(View v) {
		reportButton(v);
	}
}
