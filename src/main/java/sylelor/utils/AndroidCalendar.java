/*
 * Builds an ACTION_INSERT intent for the calendar provider's Events URI that carries begin and end
 * in epoch milliseconds, the all-day flag, text fields, access level and availability, and starts
 * it from the given context so the calendar app can save the event.
 */
package sylelor.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

public class AndroidCalendar {

	/**
	 * Hands the event to the device's calendar app, which asks the user to save it. With 0 for
	 * the last three the event is not all-day, has the default access level and shows as busy.
	 */
	public static void addToCalendar(Context context, String title, String description, String location,
			long startMillis, long endMillis, int allDay, int accessLevel, int availability) {
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
				.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay != 0)
				.putExtra(Events.TITLE, title)
				.putExtra(Events.DESCRIPTION, description)
				.putExtra(Events.EVENT_LOCATION, location)
				.putExtra(Events.ACCESS_LEVEL, accessLevel)
				.putExtra(Events.AVAILABILITY, availability);
		// startActivity throws ActivityNotFoundException when no installed app handles the insert
		// intent.
		context.startActivity(intent);
	}
}
