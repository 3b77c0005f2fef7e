/*
 * Stateless static helpers. The ones that call CloudApp.getContext() need the application context
 * in place, and the date helpers use the device's default time zone.
 */
package com.syrolia.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.syrolia.chengchebao.model.Station;
import com.syrolia.ui.base.CloudApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers: coordinates, number and date formatting, bus line names, files.
 * A full line name is "<simple name>(<direction>)", e.g. "12路(上行)".
 */
public class Utils {

	/** degrees to microdegrees */
	public static int toE6(double deg) {
		// The cast truncates toward zero: 31.2345678 gives 31234567 and -121.5000005 gives
		// -121500000. Any valid latitude or longitude fits in an int.
		return (int) (deg * 1E6);
	}

	public static int toE6Int(double deg) {
		return toE6(deg);
	}

	public static double e6ToDouble(long e6) {
		// The inverse of toE6, up to its truncation: 31234567 gives 31.234567.
		return e6 / 1E6;
	}

	/** DecimalFormat pattern with "." as the separator whatever the locale */
	public static String formatDecimal(double v, String pattern) {
		return new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(v);
	}

	/** one decimal, e.g. 1.5 */
	public static String formatDecimal(double v) {
		// Rounds half to even, DecimalFormat's default: 3.14159 gives "3.1" and 0.25 gives "0.2".
		return formatDecimal(v, "#0.0");
	}

	public static String formatDecimal4(double v) {
		return formatDecimal(v, "#0.0000");
	}

	public static String numberFormat(double v, String pattern) {
		return formatDecimal(v, pattern);
	}

	/** left-pads with zeros to width, e.g. zeroStr(1, 2) is "01" */
	public static String zeroStr(int v, int width) {
		StringBuilder sb = new StringBuilder(String.valueOf(v));
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String getAccuracyString(float metres) {
		// Math.round rounds half up: 12.5 gives "13 米".
		return Math.round(metres) + " 米";
	}

	public static int dip2px(float dp) {
		float density = CloudApp.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	/** coordinates in degrees that differ by less than 0.0001 (about 10 m) */
	public static boolean almostSame(double a, double b) {
		return Math.abs(a - b) < 0.0001;
	}

	public static String dateToString(Date date, String pattern) {
		if (date == null)
			return null;
		// Locale.US keeps digits and month and day names in ASCII English whatever the device
		// language.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static Date stringToDate(String s, String pattern) {
		try {
			// Only the start of s has to match the pattern, and trailing text is ignored. A null s
			// or a mismatch gives null.
			return new SimpleDateFormat(pattern, Locale.US).parse(s);
		} catch (Exception e) {
			AutoLog.e("can not parse date: " + s);
			return null;
		}
	}

	public static long diffSeconds(Date start, Date end) {
		// Integer division truncates: 1999 ms gives 1, and an end 1500 ms before start gives -1.
		return (end.getTime() - start.getTime()) / 1000;
	}

	public static int getHour(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	public static boolean isWeekend(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day = c.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	public static boolean isFullLineName(String name) {
		// The "(" must not be the first character: "12路(上行)" is full, while "(上行)" and "12路" are
		// not.
		return name != null && name.indexOf('(') > 0 && name.endsWith(")");
	}

	/** the part before "(", or the whole name when it has no direction */
	public static String toSimpleLineName(String name) {
		int idx = name.indexOf('(');
		return idx < 0 ? name : name.substring(0, idx);
	}

	/** the text inside the parentheses, or "" when the name has no direction */
	public static String getDirectionFromFullLineName(String name) {
		if (name == null)
			return "";
		int start = name.indexOf('(');
		if (start < 0)
			return "";
		int end = name.lastIndexOf(')');
		// Reads up to the last ")": "A(b(c))" gives "b(c)", and "A(b" with no ")" gives "b".
		return end > start ? name.substring(start + 1, end) : name.substring(start + 1);
	}

	/** display form of a simple line name: a bare number gets "路", e.g. "12" gives "12路" */
	public static String formatSimpleName(String simple) {
		if (simple.matches("\\d+"))
			return simple + "路";
		return simple;
	}

	/** the station with this name, or an empty Station (latitude 0) when none has it */
	public static Station getStationByName(List<Station> stations, String name) {
		for (Station s : stations) {
			// The first match wins when names repeat; name must not be null.
			if (name.equals(s.getStation()))
				return s;
		}
		return new Station();
	}

	/** SQL LIKE: "%" matches any text, "_" one character, case-insensitive */
	public static boolean strlike(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '%' || ch == '_') {
				if (literal.length() > 0) {
					// Literal runs are quoted so that regex characters match themselves. "1.%"
					// matches "1.5" but not "125", and "a_c" matches "abc" but not "ac".
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(ch == '%' ? ".*" : ".");
			} else {
				literal.append(ch);
			}
		}
		if (literal.length() > 0)
			regex.append(Pattern.quote(literal.toString()));
		// DOTALL lets % match across newlines, and matches() needs the whole value to fit, so
		// pattern "12" does not match "12路".
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(value).matches();
	}

	/** only the digits of the text, e.g. "地铁1号线" gives "1" */
	public static String filterNumber(String s) {
		// Digits are joined together: "1号线2期" gives "12".
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** a district code becomes the code of its city: 310115 gives 310100 */
	public static long formatCityId(long cityId) {
		// Integer division drops the last two digits, so 310100 maps to itself.
		return cityId / 100 * 100;
	}

	public static boolean isSDReady() {
		// A read-only card (MEDIA_MOUNTED_READ_ONLY) counts as not ready.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Paths (dir + "/" + name) of the files in dir whose names end with suffix, also in
	 * subdirectories when recursive. A missing dir gives an empty list.
	 */
	public static List<String> GetFiles(String dir, String suffix, boolean recursive) {
		List<String> result = new ArrayList<String>();
		// list() gives null when dir is missing or is not a directory.
		String[] names = new File(dir).list();
		if (names == null)
			return result;
		for (String name : names) {
			String path = dir + "/" + name;
			if (new File(path).isDirectory()) {
				if (recursive)
					result.addAll(GetFiles(path, suffix, true));
			} else if (name.endsWith(suffix)) {
				result.add(path);
			}
		}
		return result;
	}

	/** Java serialisation; null when it fails */
	public static byte[] serializeObj(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			// obj and everything it references must be Serializable; otherwise the catch returns
			// null.
			out.writeObject(obj);
			out.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object deserializeObj(byte[] data) {
		try {
			// A null or damaged array also gives null, so a null result cannot be told apart from
			// a stored null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** escapes a value for a '...' literal in SQL */
	public static String sqlString(String s) {
		// Doubles each quote, so O'Neil becomes O''Neil. null becomes "", not SQL NULL.
		return s == null ? "" : s.replace("'", "''");
	}

	public static boolean isEmail(String s) {
		return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static String formatEmptyStr(String s) {
		return s == null ? "" : s;
	}

	/** n zero points */
	public static List<Float> initList(int n) {
		List<Float> list = new ArrayList<Float>();
		for (int i = 0; i < n; i++) {
			list.add(0f);
		}
		return list;
	}

	/** a copy of list[from, to) */
	public static List<Float> sublist(List<Float> list, int from, int to) {
		// Returns a new list, so later changes on either side do not reach the other. from and to
		// must lie within 0..size, with from no greater than to.
		return new ArrayList<Float>(list.subList(from, to));
	}

	public static Bitmap getBitmapFromView(View view) {
		// At least 1×1, since createBitmap rejects a zero size; a view not yet laid out gives a
		// blank 1×1 bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/** writes name + ".png" into the app's files directory */
	public static void saveBitmap(String name, Bitmap bitmap) {
		File file = new File(CloudApp.getContext().getFilesDir(), name + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality 100 has no effect. An existing file with this name
			// is overwritten, and errors are only printed.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
