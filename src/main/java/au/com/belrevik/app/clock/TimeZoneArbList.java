package au.com.belrevik.app.clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The world-clock zones offered by TimezoneSelectActivity, built once from the zone IDs the platform
 * knows. The list keeps the same order on every call, because the picker maps a clicked row back by
 * position.
 */
public final class TimeZoneArbList {

    private static TimeZoneArbList sInstance;

    private static final String[] REGIONS = new String[] {
            "Africa/", "America/", "Antarctica/", "Asia/", "Atlantic/", "Australia/", "Europe/", "Indian/", "Pacific/"
    };

    private final List<TimeZoneWithDisplayNames> timeZones;

    public static synchronized TimeZoneArbList getInstance() {
        if (sInstance == null) {
            sInstance = new TimeZoneArbList();
        }

        return sInstance;
    }

    private TimeZoneArbList() {
        final long now = System.currentTimeMillis();
        List<TimeZoneWithDisplayNames> list = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            for (String region : REGIONS) {
                if (id.startsWith(region)) {
                    list.add(new TimeZoneWithDisplayNames(TimeZone.getTimeZone(id), now));
                    break;
                }
            }
        }

        // West to east by the offset in force now, then by name.
        Collections.sort(list, new Comparator<TimeZoneWithDisplayNames>() {
            @Override
            public int compare(TimeZoneWithDisplayNames a, TimeZoneWithDisplayNames b) {
                if (a.offset != b.offset) {
                    return a.offset < b.offset ? -1 : 1;
                }
                return a.displayName.compareTo(b.displayName);
            }
        });
        timeZones = Collections.unmodifiableList(list);
    }

    public List<TimeZoneWithDisplayNames> getTimeZones() {
        return timeZones;
    }

    public static final class TimeZoneWithDisplayNames {
        private final TimeZone timeZone;
        private final int offset;
        private final String displayName;

        TimeZoneWithDisplayNames(TimeZone timeZone, long now) {
            this.timeZone = timeZone;
            this.offset = timeZone.getOffset(now);
            int minutes = Math.abs(offset) / 60000;
            // For example, "(GMT+10:00) Australia/Sydney" or "(GMT-03:30) America/St Johns".
            this.displayName = String.format(Locale.US, "(GMT%s%02d:%02d) %s", offset < 0 ? "-" : "+",
                    minutes / 60, minutes % 60, timeZone.getID().replace('_', ' '));
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
