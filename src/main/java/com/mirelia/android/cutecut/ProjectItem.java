/*
 * Holds one project's name, timestamp, splash image path and a short date label, and carries all
 * four across a Parcel. The package-private constructor builds the label from the time relative to
 * the current day. The Parcel constructor restores the stored label and does not recompute it.
 */
package com.mirelia.android.cutecut;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProjectItem implements Parcelable {
    public int describeContents () {
        return 0;
    }
    /**
     * Writes the fields in the fixed order name, time, timeStr, splashFile. The Parcel constructor
     * reads them back in that same order, so the two must change together.
     */
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(time);
        dest.writeString(timeStr);
        dest.writeString(splashFile);
    }

    public static final Creator<ProjectItem> CREATOR = new Creator<ProjectItem>() {
        public ProjectItem createFromParcel (Parcel in) {
            return new ProjectItem(in);
        }

        public ProjectItem[] newArray (int size) {
            return new ProjectItem[size];
        }
    };

    /**
     * timeStr is read as written rather than regenerated, so an item keeps the label computed when
     * it was first created, even if the day has since changed.
     */
    public ProjectItem(Parcel in) {
        name = in.readString();
        time = in.readLong();
        timeStr = in.readString();
        splashFile = in.readString();
    }

    ProjectItem(String name, long time, String splashFile) {
        this.name = name;
        this.time = time;
        this.splashFile = splashFile;
        generateTimeStr();
    }

    public String getName() {
        return name;
    }
    public long getTime() {
        return time;
    }
    public String getTimeStr() {
        return timeStr;
    }
    public String getSplashFile() {
        return splashFile;
    }

    /**
     * Compares the time with now in the default time zone. A time of 0 gives an empty label and
     * the same calendar day gives "TODAY". Another day in the same year gives "M.d", such as "3.5"
     * for March 5, and any other year adds ".yyyy". The list adapter replaces the empty and
     * "TODAY" labels with localized section titles.
     */
    private void generateTimeStr() {
        if (time == 0) {
            timeStr = "";
        } else {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(time);
            Calendar today = new GregorianCalendar();
            today.setTimeInMillis(System.currentTimeMillis());
            if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                if (cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                    timeStr = "TODAY";
                } else {
                    timeStr = new SimpleDateFormat("M.d").format(cal.getTime());
                }
            } else {
                timeStr = new SimpleDateFormat("M.d.yyyy").format(cal.getTime());
            }
        }
    }

    private String name;
    private long time;
    private String timeStr;
    private String splashFile;
}
