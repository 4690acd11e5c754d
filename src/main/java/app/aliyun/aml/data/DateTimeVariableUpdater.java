/*
 * Keeps the date and time variables current. update rewrites them only when local time has entered
 * a new unit of the chosen precision, and it runs on init, on resume and on every tick. Between
 * frames, a handler timer fires at each unit boundary and requests a frame, whose tick then calls
 * update. start(false), called on pause and finish, removes the pending timer and stops it from
 * being scheduled again.
 */
package app.aliyun.aml.data;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Puts the current date and time into the variables year, month (0-11), date, hour12, hour24,
 * minute, second, day_of_week (1 Sunday to 7 Saturday), ampm (0 am, 1 pm) and time (ms since
 * the epoch). ext is the precision: "Minute" or "Hour" updates them once per minute or hour,
 * anything else once per second. While the root runs, it asks for a frame at each new unit.
 */
public class DateTimeVariableUpdater extends VariableUpdater {
    private final long mPrecision;
    /**
     * -1 never matches a real unit, so the first update after init always writes the variables.
     */
    private long mLastUnit = -1;
    private boolean mRunning;

    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            getContext().requestUpdate();
            // Rescheduling from the timer itself keeps it firing at each boundary until mRunning
            // turns false.
            schedule();
        }
    };

    public DateTimeVariableUpdater(VariableUpdaterManager vm, String ext) {
        super(vm);
        if ("Minute".equalsIgnoreCase(ext)) {
            mPrecision = 60 * 1000L;
        } else if ("Hour".equalsIgnoreCase(ext)) {
            mPrecision = 3600 * 1000L;
        } else {
            mPrecision = 1000L;
        }
    }

    @Override
    public void init() {
        super.init();
        mLastUnit = -1;
        update();
        start(true);
    }

    @Override
    public void tick(long currentTime) {
        super.tick(currentTime);
        update();
    }

    @Override
    public void pause() {
        start(false);
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        update();
        start(true);
    }

    @Override
    public void finish() {
        start(false);
        super.finish();
    }

    private void start(boolean on) {
        mRunning = on;
        getContext().getHandler().removeCallbacks(mTimer);
        if (on) {
            schedule();
        }
    }

    private void schedule() {
        // The mRunning check stops a timer that is already running from scheduling itself again
        // after start(false).
        if (mRunning) {
            // The delay reaches the next boundary. With minute precision at 10:15:42.300 local
            // time, the remainder is 42300 ms, so the timer fires 17700 ms later, at 10:16:00.
            getContext().getHandler().postDelayed(mTimer,
                    mPrecision - localTime(System.currentTimeMillis()) % mPrecision);
        }
    }

    /**
     * Units are counted in local time, so that an hour starts at the local hour.
     */
    private static long localTime(long now) {
        // In UTC+8 the offset is 28800000 ms, so dividing by an hour counts local hours rather
        // than UTC hours.
        return now + TimeZone.getDefault().getOffset(now);
    }

    private void update() {
        long now = System.currentTimeMillis();
        long unit = localTime(now) / mPrecision;
        if (unit == mLastUnit) {
            return;
        }
        mLastUnit = unit;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        Variables v = getContext().mVariables;
        v.putNum("year", c.get(Calendar.YEAR));
        v.putNum("month", c.get(Calendar.MONTH));
        v.putNum("date", c.get(Calendar.DAY_OF_MONTH));
        // Calendar.HOUR runs from 0 to 11, so 00:30 and 12:30 both show as 12.
        v.putNum("hour12", c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR));
        v.putNum("hour24", c.get(Calendar.HOUR_OF_DAY));
        v.putNum("minute", c.get(Calendar.MINUTE));
        v.putNum("second", c.get(Calendar.SECOND));
        v.putNum("day_of_week", c.get(Calendar.DAY_OF_WEEK));
        v.putNum("ampm", c.get(Calendar.AM_PM));
        v.putNum("time", now);
    }
}
