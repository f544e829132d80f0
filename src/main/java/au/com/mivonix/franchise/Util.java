package au.com.mivonix.franchise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers only; the private constructor throws so no instance can be made even by
 * reflection.
 */
public class Util {
	private static final String TAG = "Util";
	/**
	 * Currency is always formatted with US conventions whatever the device locale.
	 */
	static NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);

	/**
	 * Defines a regex to match email addresses.
	 */
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("^[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+(\\.[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	/**
	 * PIN must be 4 digits.
	 */
	private static final Pattern USER_PIN_PATTERN = Pattern
			.compile("([0-9][0-9][0-9][0-9])");

	private Util() {
		throw new AssertionError();
	}

	/**
	 * 
	 * @param email
	 *            the email address
	 * @return true if email follows the regex pattern for emails, false
	 *         otherwise
	 */
	public static boolean checkEmail(String email) {
		// Surrounding whitespace is trimmed before matching; a null email throws.
		return EMAIL_ADDRESS_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * 
	 * @param pin
	 *            the pin
	 * @return true if pin matches regex, false otherwise
	 */
	public static boolean checkPin(String pin) {
		// matches() needs the whole string to be exactly four digits, so "12345" fails.
		return USER_PIN_PATTERN.matcher(pin).matches();
	}

	/**
	 * 
	 * @param price
	 *            a price
	 * @return formatted string
	 */
	public static String formatCurrency(float price) {
		return nf.format(price);
	}

	/**
	 * 
	 * @param sizes
	 *            the available sizes
	 * @return Index of the default size, or 0 if none is marked default
	 */
	public static int getDefaultSizePosition(AppSize[] sizes) {
		// The first size marked default wins. An empty array gives 0, which is not a valid index
		// for it.
		for (int i = 0; i < sizes.length; ++i)
			if (sizes[i].isIsDefault())
				return i;

		return 0;
	}

	/**
	 * 
	 * @param sizes
	 *            the available sizes
	 * @return the default size, or null if none is marked default
	 */
	public static AppSize getDefaultSize(AppSize[] sizes) {
		for (int i = 0; i < sizes.length; ++i)
			if (sizes[i].isIsDefault())
				return sizes[i];

		return null;
	}

	/**
	 * Converts a string of the form "\/Date(1395133509000)\/" to a date. The
	 * date returned is a Date object, so need to call appropriate methods for
	 * formatting.
	 * 
	 * @param jsonDate
	 * @return Date object representing the parameter
	 */
	public static Date jsonDateToDate(String jsonDate) {
		// Get first occurrence of ( and )
		int idx1 = jsonDate.indexOf("(");
		int idx2 = jsonDate.indexOf(")");
		// Takes the digits between the first parentheses. For "\/Date(1395133509000)\/" that is
		// 1395133509000 ms since the epoch; a missing parenthesis or a non-numeric body throws.
		String s = jsonDate.substring(idx1 + 1, idx2);
		long l = Long.valueOf(s);
		return new Date(l);
	}

	/**
	 * 
	 * @param src
	 *            URL
	 * @return the drawable
	 */
	public static Drawable drawableFromUrl(String src) {
		try {
			// Runs a blocking network request, so it must not be called on the main thread.
			HttpURLConnection connection = (HttpURLConnection) new URL(src)
					.openConnection();
			connection.connect();
			InputStream in = connection.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
			return new BitmapDrawable(b);
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException in StoresMapActivity class");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException in StoresMapActivity class");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param store
	 *            Store to get operating times from.
	 * @param now
	 *            Calendar with the current date/time
	 * @return the operating times for the day of now, or null if none
	 */
	public static AppOpeningDay getOperatingTimesForDay(AppStore store,
			Calendar now) {
		AppOpeningDay[] operatingTimes = store.getOperationTimes();
		// Calendar numbers Sunday as 1, so subtracting 1 matches store days numbered 0 for Sunday
		// to 6 for Saturday.
		int selectedDay = now.get(Calendar.DAY_OF_WEEK) - 1;
		for (AppOpeningDay day : operatingTimes)
			if (day.getDay() == selectedDay) {
				return day;
			}
		return null;
	}

	/**
	 * 
	 * @param mainImageUrl
	 *            URL of image
	 * @return the image as a bitmap
	 */
	public static Bitmap bitmapFromUrl(String mainImageUrl) {

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					mainImageUrl).openConnection();
			connection.connect();
			InputStream in = connection.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
			return b;
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException in StoresMapActivity class");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException in StoresMapActivity class");
			e.printStackTrace();
		}
		return null;
	}

	public static int dpToPixels(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round to the nearest pixel; 10 dp at density 1.5 gives
		// (int)15.5 = 15.
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}
}
