/*
 * Lets the user pick an order day and a 15-minute slot with two wheels, starting from the
 * "recommendedTime" extra sent by the caller. getStoreWorkingDays fills the day labels and, on the
 * same index, the times array of slot labels for each day. The day adapter reads days, and
 * updateTimes gives the time wheel a new adapter from times whenever the day changes. On accept,
 * the chosen labels are parsed back into a Calendar and returned as epoch milliseconds in the
 * "recommendedTime" extra with RESULT_OK. Both arrays must be filled before either wheel is shown.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOperationTime;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelDatePicker extends NoQMenu {
    /**
     * Number of days to be shown in the wheel
     */
    private static final int SUGGESTED_DAYS = 3;

    /**
     * Rounding of the time wheel.
     * Time will be shown in multiple of 'ROUNDING_MINUTES'
     */
    private static final int ROUNDING_MINUTES = 15;

    /**
     * Day labels; index i matches times[i]. An entry is null when no open day with slots was found
     * for it.
     */
    private String[] days;
    /**
     * Slot labels per day, in the " h:mm a" form.
     */
    private String[][] times;
    private NoQ noq;
    /**
     * Set while the day wheel is being dragged, so the time wheel is rebuilt once at the end of
     * the drag rather than on each step.
     */
    private boolean scrolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wheel_date_picker);

        Button myBackButton = (Button) this.findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView headerText = (TextView) findViewById(R.id.viewDescription);
        headerText.setText("Select Time");

        noq = (NoQ) getApplication();

        // Also fills the times field as a side effect.
        days = getStoreWorkingDays();
        // A null first label means no open day with slots was found within the search.
        if (days[0] == null) {
            Toast.makeText(this, "This store takes no orders on any day", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final WheelView dayWheel = (WheelView) findViewById(R.id.wheelview_day);
        dayWheel.setVisibleItems(SUGGESTED_DAYS);
        dayWheel.setViewAdapter(new DayWheelAdapter(this));

        final WheelView timeWheel = (WheelView) findViewById(R.id.wheelview_time);
        timeWheel.setVisibleItems(10);

        dayWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    // Changes made while scrolling are skipped; onScrollingFinished rebuilds the
                    // wheel with the final position.
                    updateTimes(timeWheel, newValue);
                }
            }
        });

        dayWheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateTimes(timeWheel, dayWheel.getCurrentItem());
            }
        });

        // The first day and its slots are shown at start.
        dayWheel.setCurrentItem(0);
        updateTimes(timeWheel, dayWheel.getCurrentItem());

        Button acceptButton = (Button) findViewById(R.id.button_accept_times);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The day and time labels share the day wheel's index into days and times.
                String day = days[dayWheel.getCurrentItem()];
                String time = times[dayWheel.getCurrentItem()][timeWheel
                        .getCurrentItem()];

                SimpleDateFormat sdf = new SimpleDateFormat(" h:mm a");
                Date dateTime = null;
                Date firstTime = null;
                try {
                    // Parsing a time alone gives the epoch date with that time of day. firstTime
                    // is the day's first slot and is used below to find slots past midnight.
                    dateTime = sdf.parse(time);
                    firstTime = sdf.parse(times[dayWheel.getCurrentItem()][0]);
                } catch (ParseException e) {
                    Log.e("NoQMenu", e.getMessage(), e);
                }

                Date dateDay = null;
                // Labels are matched exactly, trailing space included, against the strings from
                // formattedRecommendedDate.
                if (day.equals("Today ")) {
                    dateDay = new Date();
                } else if (day.equals("Tomorrow ")) {
                    dateDay = new Date();
                    Calendar c = Calendar.getInstance();
                    c.setTime(dateDay);
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    dateDay = c.getTime();
                } else {
                    // The weekday-date label has no year, so it parses into the epoch year until
                    // the year is set below.
                    sdf = new SimpleDateFormat("E ',' dd-MMM ");
                    try {
                        dateDay = sdf.parse(day);
                    } catch (ParseException e) {
                        Log.e("NoQMenu", e.getMessage(), e);
                    }

                }

                if (dateTime != null && dateDay != null) {
                    Calendar calDate = Calendar.getInstance();
                    calDate.setTime(dateDay);
                    int year = Calendar.getInstance().get(Calendar.YEAR); // Sets date to current year.
                    calDate.set(Calendar.YEAR, year);

                    Calendar calTime = Calendar.getInstance();
                    calTime.setTime(dateTime);
                    calTime.set(Calendar.YEAR, year);
                    calTime.set(Calendar.DAY_OF_YEAR, calDate.get(Calendar.DAY_OF_YEAR)); // Sets the date part to the date.
                    // A slot earlier than the day's first slot lies past midnight, on the next day.
                    if (dateTime.before(firstTime)) {
                        calTime.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    // A label for early January read in late December parses into this year's
                    // January, which is already past, so a year is added.
                    if( calTime.before(Calendar.getInstance()) ) {
                        calTime.add(Calendar.YEAR, 1);
                    }

                    Log.d("NoQMenu", "Setting date : " + calTime.getTime());

                    // The incoming intent is reused, so the result carries the caller's extras
                    // along with the new time.
                    Intent data = getIntent().putExtra("recommendedTime",
                            calTime.getTime().getTime());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // On a parse failure the screen stays open and the user can try again.
                    Toast.makeText(WheelDatePicker.this, "Couldn't retrieve time correctly", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * Gives the time wheel a new adapter over times[newValue] and resets it to the first slot.
     */
    private void updateTimes(WheelView timeWheel, int newValue) {
        ArrayWheelAdapter<String> timeAdapter = new ArrayWheelAdapter<String>(
                WheelDatePicker.this, times[newValue]);
        timeAdapter.setTextSize(18);
        timeWheel.setViewAdapter(timeAdapter);
        timeWheel.setCurrentItem(0);
    }

    /**
     * Collects the next SUGGESTED_DAYS open days, starting from the recommended time. Closed days
     * and days with no slot left are skipped; a search that finds none within a week leaves the
     * day null.
     */
    private String[] getStoreWorkingDays() {
        // The start time comes from the caller in epoch milliseconds; a missing extra gives -1.
        int storeId = getIntent().getIntExtra("storeId", 0);
        Date selectedDate = new Date(getIntent().getLongExtra("recommendedTime", -1));

        Calendar recTime = Calendar.getInstance();
        recTime.setTime(selectedDate);

        AppStore store = noq.getStoreById(storeId);
        // A store opened from outside the list is the temp store, as on the order time screen.
        if (store == null) {
            store = noq.getTempStore();
        }
        if (store == null) {
            //TODO Check what to do if store is null!!!
            restartApp();
        }

        AppOpeningDay day;
        String[] days = new String[SUGGESTED_DAYS];
        // times is allocated here, while the local days array is returned and stored by onCreate.
        times = new String[SUGGESTED_DAYS][];

        for (int i = 0; i < SUGGESTED_DAYS; i++) {
            int tries = 0;
            // Each day index gets up to 8 checks: the first try plus 7 retries.
            do {
                day = Util.getOperatingTimesForDay(store, recTime);
                if (day != null) {
                    days[i] = formattedRecommendedDate(recTime);
                    times[i] = getStoreWorkingTimes(day, recTime);
                    // A day whose window has no slot left counts as closed, and the search moves
                    // on.
                    if (times[i].length == 0) {
                        day = null;
                        days[i] = null;
                    }
                }

                // The cursor moves to the next day at 00:00:01 even after a hit, so later days use
                // their whole window and day i+1 starts on the following date.
                recTime.add(Calendar.DATE, 1);
                recTime.set(Calendar.HOUR_OF_DAY, 0);
                recTime.set(Calendar.MINUTE, 0);
                recTime.set(Calendar.SECOND, 1);
            } while (day == null && ++tries <= 7);
        }

        return days;
    }

    /**
     * Returns slot labels every ROUNDING_MINUTES from the later of the order opening and recTime
     * up to the order end, on recTime's date.
     */
    private String[] getStoreWorkingTimes(AppOpeningDay day, Calendar recTime) {
        AppOperationTime time = day.getOrder();

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, time.getStart() / 100);
        start.set(Calendar.MINUTE, time.getStart() % 100);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.YEAR, recTime.get(Calendar.YEAR));
        start.set(Calendar.DAY_OF_YEAR, recTime.get(Calendar.DAY_OF_YEAR));

        // No slot is earlier than recTime.
        if (start.before(recTime)) {
            start = (Calendar) recTime.clone();
        }
        // Example: a start of 10:07 is 7 minutes off the grid, so 30 - 7 = 23 minutes are added,
        // giving 10:30.
        int minutesOffGrid = start.get(Calendar.MINUTE) % ROUNDING_MINUTES;
        if (minutesOffGrid != 0) {
            start.add(Calendar.MINUTE, 30 - minutesOffGrid);
        }

        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, time.getEnd() / 100);
        end.set(Calendar.MINUTE, time.getEnd() % 100);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.YEAR, recTime.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, recTime.get(Calendar.DAY_OF_YEAR));

        // An end earlier than the opening is taken as a window past midnight. An empty window, or
        // a recommended time past the end, gives no slots.
        if (time.getEnd() < time.getStart()) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }

        List<String> formattedTime = new ArrayList<String>();
        final SimpleDateFormat sdf = new SimpleDateFormat(" h:mm a");

        // The end is exclusive. Example: 9:00 to 10:00 gives 9:00, 9:15, 9:30 and 9:45.
        while (start.before(end)) {
            formattedTime.add(sdf.format(start.getTime()));
            start.add(Calendar.MINUTE, ROUNDING_MINUTES);
        }

        // Gives an empty array when the start is not before the end.
        return formattedTime.toArray(new String[0]);
    }

    /**
     * Gives the same day labels as the order screen, without the time and with a trailing space.
     * The accept handler compares and parses these exact strings, so both must change together.
     */
    private String formattedRecommendedDate(Calendar cal) {
        String date;
        // The year is compared with the day of year, so 31 December to 1 January reads as "Tomorrow".
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            date = "Today ";
        } else if (cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
            date = "Tomorrow ";
        } else {
            date = new SimpleDateFormat("E ',' dd-MMM ").format(cal.getTime());
        }

        return date;
    }

    /**
     * Adapter for days
     */
    private class DayWheelAdapter extends AbstractWheelTextAdapter {
        /**
         * Each item uses the day picker layout, with its text in textview_day.
         */
        protected DayWheelAdapter(Context context) {
            super(context, R.layout.layout_wheel_day_picker, NO_RESOURCE);
            setItemTextResource(R.id.textview_day);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            // The count is always SUGGESTED_DAYS, null labels included.
            return days.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // May return null for a day the search could not fill.
            return days[index];
        }
    }
}
