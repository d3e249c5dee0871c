// Stands in for the FenreNor framework: date utilities.
package org.fenrenor.util;

import java.text.*;
import java.util.*;

public class Dates {

	/** Today, without time. */
	public static Date createCurrent() {
		return removeTime(new Date());
	}

	/** A new date, the same day at 00:00. */
	public static Date removeTime(Date date) {
		if (date == null) return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** Changes the given date in place. */
	public static void addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, days);
		date.setTime(calendar.getTimeInMillis());
	}

	public static boolean isDifferentDay(Date one, Date other) {
		return one == null || other == null ? one != other : !removeTime(one).equals(removeTime(other));
	}

	/** The short date, with a 4 digit year, and the short time of the locale: "M/d/yyyy h:mm a" in English. */
	public static DateFormat getDateTimeFormat(Locale locale) {
		String date = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern().replaceAll("y+", "yyyy");
		String time = ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale)).toPattern();
		return new SimpleDateFormat((date + " " + time).replace('\u202f', ' '), locale);
	}

}
