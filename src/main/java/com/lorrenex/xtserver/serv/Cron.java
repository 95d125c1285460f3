package com.lorrenex.xtserver.serv;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** Six-field cron: "second minute hour day-of-month month day-of-week". */
public final class Cron {

    private Cron() {}

    /** A selectable schedule pairing a cron expression with its plain-English meaning. */
    public static class Preset {
        public final String cron;
        public final String text;

        public Preset(String cron, String text) { this.cron = cron; this.text = text; }

        @Override public String toString() { return text; }
    }

    /** Preset schedules in display order. */
    public static final List<Preset> PRESETS = new ArrayList<>();
    static {
        PRESETS.add(new Preset("*/5 * * * * *", "Every 5 seconds"));
        PRESETS.add(new Preset("*/10 * * * * *", "Every 10 seconds"));
        PRESETS.add(new Preset("*/30 * * * * *", "Every 30 seconds"));
        PRESETS.add(new Preset("0 * * * * *", "Every minute"));
        PRESETS.add(new Preset("0 */2 * * * *", "Every 2 minutes"));
        PRESETS.add(new Preset("0 */5 * * * *", "Every 5 minutes"));
        PRESETS.add(new Preset("0 */10 * * * *", "Every 10 minutes"));
        PRESETS.add(new Preset("0 */15 * * * *", "Every 15 minutes"));
        PRESETS.add(new Preset("0 */20 * * * *", "Every 20 minutes"));
        PRESETS.add(new Preset("0 */30 * * * *", "Every 30 minutes"));
        PRESETS.add(new Preset("0 */45 * * * *", "Every 45 minutes"));
        PRESETS.add(new Preset("0 0 * * * *", "Every hour at 0 minute"));
        PRESETS.add(new Preset("0 30 * * * *", "Every hour at 30th minute"));
        // Hours 1 to 12 get AM labels except 12, which becomes "12 PM (noon)"; for example, i = 9
        // yields cron "0 0 9 * * *" labeled "9 AM".
        for (int i = 1; i <= 12; i++) {
            String hh = i + (i < 12 ? " AM" : " PM (noon)");
            PRESETS.add(new Preset("0 0 " + i + " * * *", hh));
        }
        // Afternoon hours subtract 12 for the label, so 15 becomes "3 PM"; midnight (hour 0) is
        // added after this loop, so it lists last.
        for (int i = 13; i <= 23; i++) {
            PRESETS.add(new Preset("0 0 " + i + " * * *", (i - 12) + " PM"));
        }
        PRESETS.add(new Preset("0 0 0 * * *", "12 AM (midnight)"));
    }

    /** Plain-English description of a stored cron, or the raw cron if it isn't a known preset. */
    public static String toText(String cron) {
        // Matching is by exact string only, so an equivalent cron with different spacing falls
        // through and comes back unchanged.
        for (Preset preset : PRESETS) {
            if (preset.cron.equals(cron)) {
                return preset.text;
            }
        }
        return cron;
    }

    /** True when the 6-field cron matches the given time. */
    public static boolean matches(String cron, LocalDateTime now) {
        String[] f = cron.trim().split("\\s+");
        // Expressions with five or seven fields never match rather than raising an error.
        if (f.length != 6) {
            return false;
        }
        return field(f[0], now.getSecond())
                && field(f[1], now.getMinute())
                && field(f[2], now.getHour())
                && field(f[3], now.getDayOfMonth())
                && field(f[4], now.getMonthValue())
                && field(f[5], now.getDayOfWeek().getValue() % 7); // Sunday=0 in cron
    }

    private static boolean field(String spec, int value) {
        if (spec.equals("*")) {
            return true;
        }
        if (spec.startsWith("*/")) {
            try {
                int step = Integer.parseInt(spec.substring(2));
                return step != 0 && value % step == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Otherwise the spec is a comma list of exact values, so "0,30" matches 0 or 30; tokens
        // that are not integers, such as ranges, are skipped.
        for (String part : spec.split(",")) {
            try {
                if (Integer.parseInt(part.trim()) == value) {
                    return true;
                }
            } catch (NumberFormatException ignore) {
                // not a number — try the next token
            }
        }
        return false;
    }
}
