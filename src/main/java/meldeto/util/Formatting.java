package meldeto.util;

import meldeto.application.Capabilities;
import meldeto.sysio.Area;
import meldeto.sysio.Location;

public class Formatting {

    /**
     * Returns a description of a Location that includes the
     * Pages setting, if capabilities indicate that the area supports pages
     * or the page is greater than 1.
     */
    public static String Location(Area Area, Location Location) {
        // E.g. page 2 of location 5 reads "Page 2 <title> 5". The prefix is omitted when the area
        // lacks pages and the page is null or 1.
        final StringBuilder rv = new StringBuilder();
        Integer Page = Location.getPage();
        if (Capabilities.getSupportsPages(Area) || (Page != null && Page > 1)) {
            rv.append("Page ");
            if (Page == null) {
                // On a paged area, a null page is shown as page 1.
                Page = 1;
            }
            rv.append(Page).append(" ");
        }
        rv.append(Capabilities.getAreaTitle(Area, false)).append(" ").append(Location.getNumber());
        return rv.toString();
    }

    /**
     * Returns a more detailed description of a Location (using another
     * method defined in this class), with step included for areas that
     * support Steps (using lookup of Capabilities)
     */
    public static String Location(Area Area, Location Location, int step) {
        String rv = Location(Area, Location);
        if (Capabilities.getSupportsSteps(Area)) {
            rv += " Step " + Integer.toString(step);
        }
        return rv;
    }

    /**
     * Describes a chase pattern number, marking patterns
     * marked as System patterns.
     */
    public static String ChaseNumber(int Pattern, boolean isSystem) {
        return Integer.toString(Pattern) + (isSystem ? " [System]" : "");
    }

    public static String StackStep(double Step) {
        // Uses the default locale, so the decimal separator may not be a period.
        return String.format("%.1f", Step);
    }

    /**
     * Describes a chase pattern's number, with
     * title (if set).
     */
    public static String ChaseDescription(int Pattern, String Title) {
        String rv = Integer.toString(Pattern);
        if (Title != null && Title.length() > 0) {
            rv += " " + Title;
        }
        return rv;
    }

    /**
     * Formats a time in seconds as MM:SS, adding one decimal place
     * when there is a fraction or decimalAlways is set.
     */
    public static String Timing(float Seconds, boolean ZeroIsInfinite, boolean decimalAlways) {
        String rv;
        // Zero becomes "Inf" only when ZeroIsInfinite is set. Otherwise it is formatted like any
        // other value.
        if (ZeroIsInfinite && Seconds == 0) {
            // special case for "infinite"
            rv = "Inf";
        } else {
            // E.g. 75.5 seconds gives Minutes 1, Remainder 15.5, Fraction 0.5, and "01:15.5".
            float Fraction = Seconds - (int)Seconds;
            if (Math.round(Fraction * 10) == 10) {
                Seconds = (float)Math.ceil(Seconds);
            }
            int Minutes = (int)Math.floor(Seconds / 60);
            float Remainder = Seconds - (Minutes * 60.0F);
            rv = String.format("%02d:%02d", Minutes, (int)Remainder);
            // Fractions up to 0.09 are dropped unless decimalAlways is set, so 15.05 prints as
            // "00:15".
            if (Fraction > 0.09F || decimalAlways) {
                rv += "." + (Math.round(Fraction * 10) % 10);
            }
        }
        return rv;
    }

}
