/*
 * Converts text to and from points in time in two ways. One is a fixed UTC pattern handled by
 * SimpleDateFormat on java.util.Date; the other is a java.time parser that tries many layouts in a
 * fixed order. Each java.time formatter is built once by appending a shared optional tail
 * (fraction, zone id, offset) to a date or date-time layout, and the formatters are then grouped
 * into two ordered lists. parseDateTime and parseDate walk their list and keep the first formatter
 * that parses the whole string, so list order decides how ambiguous text is read. parseNoonInstant
 * tries the date list first and falls back to the date-time list.
 */
package oracle.odc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class DateUtil {
    
    /**
     * The quoted 'Z' is matched as a literal character and is not read as an offset; the text is
     * treated as UTC only because each method sets a GMT calendar on its formatter.
     */
    private static final String UTC_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    /**
     * Reads text in the UTC pattern as a Date, so a time of 03:04:05 gives the instant 03:04:05
     * UTC whatever the JVM default zone is. DateFormat.parse(String) only needs the start of the
     * text to match, so characters after the 'Z' are not checked. Text that cannot be read from
     * its start throws ParseException.
     */
    public static Date dateFromUTCString(String utc) throws ParseException{
        Date returnDate = null;
        
        // A new SimpleDateFormat is built on every call because its instances hold mutable parse
        // state and are not thread-safe, so a shared static one would need synchronization.
        SimpleDateFormat sdf = new SimpleDateFormat(UTC_FORMAT_STRING);
        // A calendar in a zero-offset zone makes parse and format read and write the wall-clock
        // fields as UTC instead of the default time zone.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        sdf.setCalendar(cal);
        returnDate = sdf.parse(utc);
        
        return returnDate;
    }
    
    /**
     * Formats at whole-second precision and returns an empty string for null. Milliseconds are
     * dropped, so a Date at 10:00:00.750 UTC prints as 10:00:00Z, and reading that back with
     * dateFromUTCString gives an instant 750 ms earlier.
     */
    public static String toUTCString(Date date){
        if (date == null) return "";
        
        SimpleDateFormat sdf = new SimpleDateFormat(UTC_FORMAT_STRING);
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        sdf.setCalendar(cal);
        return sdf.format(date);
    }
    
    /**
     * Returns true exactly when dateFromUTCString accepts the text. Only ParseException is caught,
     * so any other exception from the parse reaches the caller.
     */
    public static boolean isUTCString(String utc){
        boolean isUTC = false;
        try {
            // The parse runs only to see whether it throws; the returned Date is discarded.
            dateFromUTCString(utc);
            isUTC = true;
        }
        catch (ParseException e) {
            isUTC = false;
        }
        return isUTC;
    }
    
    /**
     * Optional trailing parts (fraction of second, zone id, offset) shared by the basic formatters.
     */
    
    private static final DateTimeFormatter NANO_SECONDS
        = new DateTimeFormatterBuilder()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .toFormatter();
    
    /**
     * The opening and closing brackets each sit in their own optional section, so a region id is
     * accepted with or without brackets, as in [UTC] or UTC, and a lone bracket on either side is
     * also accepted.
     */
    private static final DateTimeFormatter TIME_ZONE_VV
        = new DateTimeFormatterBuilder()
            .appendPattern("['[']")
            .appendPattern("VV")
            .appendPattern("[']']")
            .toFormatter();
    
    /**
     * A single X reads an offset in hours with optional minutes, such as +02 or +0230, and also
     * reads the letter Z as a zero offset.
     */
    private static final DateTimeFormatter TIME_ZONE_X
        = new DateTimeFormatterBuilder()
            .optionalStart()
            .appendPattern("X")
            .optionalEnd()
            .toFormatter();
    
    /**
     * A single x reads the same offsets as X but never the letter Z, so a zero offset has to be
     * written as +00.
     */
    private static final DateTimeFormatter TIME_ZONE_x
        = new DateTimeFormatterBuilder()
            .optionalStart()
            .appendPattern("x")
            .optionalEnd()
            .toFormatter();
    
    /**
     * Every part is optional, so text that ends at the seconds, or at the date for the date-only
     * layouts, still parses. The tails it accepts include a fraction such as .123, a space
     * followed by a bracketed zone id, an offset such as +0200, or an id or offset read by
     * appendZoneOrOffsetId. The zone-id section appears twice, so two space-separated ids are
     * accepted. The tail is also appended to the date-only layouts, so a zone can follow a plain
     * date.
     */
    private static final DateTimeFormatter END_FORMATTER
        = new DateTimeFormatterBuilder()
            .appendOptional(NANO_SECONDS)
            .optionalStart().appendPattern(" ").optionalEnd()
            .appendOptional(TIME_ZONE_VV)
            .optionalStart().appendPattern(" ").optionalEnd()
            .appendOptional(TIME_ZONE_VV)
            .appendOptional(TIME_ZONE_X)
            .appendOptional(TIME_ZONE_x)
            .optionalStart().appendZoneOrOffsetId().optionalEnd()
            .toFormatter();
    
    /**
     * Date-time formatters 1 to 8 cover four date orders (MM-dd-yyyy, MM/dd/yyyy, yyyy-MM-dd and
     * yyyy/MM/dd), each with either a space or a literal T before the time. A doubled letter needs
     * exactly two digits, and yyyy needs at least four.
     */
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_1
        = new DateTimeFormatterBuilder()
            .appendPattern("MM-dd-yyyy HH:mm:ss")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_2
        = new DateTimeFormatterBuilder()
            .appendPattern("MM-dd-yyyy'T'HH:mm:ss")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_3
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/dd/yyyy HH:mm:ss")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_4
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/dd/yyyy'T'HH:mm:ss")
                    .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_5
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
                    .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_6
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                    .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_7
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd HH:mm:ss")
                    .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_TIME_FORMATTER_8
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd'T'HH:mm:ss")
                    .append(END_FORMATTER)
            .toFormatter();
    
    /**
     * Matches the layout of java.util.Date.toString(). Day and month names are read in English,
     * and the z zone name supplies a zone, so a match resolves to an Instant.
     */
    private static final DateTimeFormatter DATE_TO_STRING_FORMATTER
        = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
    
    /**
     * Date-only layouts 1 to 30 vary the separator, the field order and the field widths. A single
     * M or d accepts one or two digits, while MM or dd needs exactly two.
     */
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_1
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/dd/yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_2
        = new DateTimeFormatterBuilder()
            .appendPattern("MM-dd-yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_3
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_4
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    /**
     * A two-letter yy year is read against base 2000, so 21 becomes 2021 and 99 becomes 2099; a
     * four-digit year fails here because yy takes exactly two digits.
     */
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_5
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/dd/yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    /**
     * Month-first layouts come earlier in both lists, so 10/11/12 is read as month 10, day 11,
     * year 2012 and never reaches this year-first layout. Only text the month-first layouts reject
     * reaches it: for 31/01/05, month 31 is invalid there, so here it becomes year 2031, month 1,
     * day 5.
     */
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_6
        = new DateTimeFormatterBuilder()
            .appendPattern("yy/MM/dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_7
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/d/yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_8
        = new DateTimeFormatterBuilder()
            .appendPattern("M/dd/yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_9
        = new DateTimeFormatterBuilder()
            .appendPattern("M/d/yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_10
        = new DateTimeFormatterBuilder()
            .appendPattern("MM/d/yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_11
        = new DateTimeFormatterBuilder()
            .appendPattern("M/dd/yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_12
        = new DateTimeFormatterBuilder()
            .appendPattern("M/d/yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_13
        = new DateTimeFormatterBuilder()
            .appendPattern("MM-d-yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_14
        = new DateTimeFormatterBuilder()
            .appendPattern("M-dd-yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_15
        = new DateTimeFormatterBuilder()
            .appendPattern("M-d-yyyy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_16
        = new DateTimeFormatterBuilder()
            .appendPattern("MM-d-yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_17
        = new DateTimeFormatterBuilder()
            .appendPattern("M-dd-yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_18
        = new DateTimeFormatterBuilder()
            .appendPattern("M-d-yy")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_19
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_20
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/M/dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_21
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/M/d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_22
        = new DateTimeFormatterBuilder()
            .appendPattern("yy/MM/d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_23
        = new DateTimeFormatterBuilder()
            .appendPattern("yy/M/dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_24
        = new DateTimeFormatterBuilder()
            .appendPattern("yy/M/d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_25
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_26
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-M-dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_27
        = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-M-d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_28
        = new DateTimeFormatterBuilder()
            .appendPattern("yy-MM-d")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_29
        = new DateTimeFormatterBuilder()
            .appendPattern("yy-M-dd")
            .append(END_FORMATTER)
            .toFormatter();
    
    private static final DateTimeFormatter BASIC_DATE_FORMATTER_30
        = new DateTimeFormatterBuilder()
            .appendPattern("yy-M-d")
            .append(END_FORMATTER)
            .toFormatter();
    
    /**
     * Keep these in order from most specific to less specific.
     */
    private static final List<DateTimeFormatter> DATE_TIME_FORMATTERS
        = Arrays.asList(
            DateTimeFormatter.ISO_DATE_TIME,
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ISO_OFFSET_DATE_TIME,
            DateTimeFormatter.ISO_ZONED_DATE_TIME,
            DateTimeFormatter.ISO_INSTANT,
            
            BASIC_DATE_TIME_FORMATTER_1,
            BASIC_DATE_TIME_FORMATTER_2,
            BASIC_DATE_TIME_FORMATTER_3,
            BASIC_DATE_TIME_FORMATTER_4,
            BASIC_DATE_TIME_FORMATTER_5,
            BASIC_DATE_TIME_FORMATTER_6,
            BASIC_DATE_TIME_FORMATTER_7,
            BASIC_DATE_TIME_FORMATTER_8,
            DATE_TO_STRING_FORMATTER,
            DateTimeFormatter.RFC_1123_DATE_TIME,
            
            DateTimeFormatter.ISO_DATE,
            BASIC_DATE_FORMATTER_1,
            BASIC_DATE_FORMATTER_2,
            BASIC_DATE_FORMATTER_3,
            BASIC_DATE_FORMATTER_4,
            BASIC_DATE_FORMATTER_5,
            BASIC_DATE_FORMATTER_6,
            BASIC_DATE_FORMATTER_7,
            BASIC_DATE_FORMATTER_8,
            BASIC_DATE_FORMATTER_9,
            BASIC_DATE_FORMATTER_10,
            BASIC_DATE_FORMATTER_11,
            BASIC_DATE_FORMATTER_12,
            BASIC_DATE_FORMATTER_13,
            BASIC_DATE_FORMATTER_14,
            BASIC_DATE_FORMATTER_15,
            BASIC_DATE_FORMATTER_16,
            BASIC_DATE_FORMATTER_17,
            BASIC_DATE_FORMATTER_18,
            BASIC_DATE_FORMATTER_19,
            BASIC_DATE_FORMATTER_20,
            BASIC_DATE_FORMATTER_21,
            BASIC_DATE_FORMATTER_22,
            BASIC_DATE_FORMATTER_23,
            BASIC_DATE_FORMATTER_24,
            BASIC_DATE_FORMATTER_25,
            BASIC_DATE_FORMATTER_26,
            BASIC_DATE_FORMATTER_27,
            BASIC_DATE_FORMATTER_28,
            BASIC_DATE_FORMATTER_29,
            BASIC_DATE_FORMATTER_30
        );
    
    /**
     * Keep these in order from most specific to less specific.
     */
    private static final List<DateTimeFormatter> DATE_FORMATTERS = Arrays.asList(
        DateTimeFormatter.ISO_DATE,
        
        BASIC_DATE_FORMATTER_1,
        BASIC_DATE_FORMATTER_2,
        BASIC_DATE_FORMATTER_3,
        BASIC_DATE_FORMATTER_4,
        BASIC_DATE_FORMATTER_5,
        BASIC_DATE_FORMATTER_6,
        BASIC_DATE_FORMATTER_7,
        BASIC_DATE_FORMATTER_8,
        BASIC_DATE_FORMATTER_9,
        BASIC_DATE_FORMATTER_10,
        BASIC_DATE_FORMATTER_11,
        BASIC_DATE_FORMATTER_12,
        BASIC_DATE_FORMATTER_13,
        BASIC_DATE_FORMATTER_14,
        BASIC_DATE_FORMATTER_15,
        BASIC_DATE_FORMATTER_16,
        BASIC_DATE_FORMATTER_17,
        BASIC_DATE_FORMATTER_18,
        BASIC_DATE_FORMATTER_19,
        BASIC_DATE_FORMATTER_20,
        BASIC_DATE_FORMATTER_21,
        BASIC_DATE_FORMATTER_22,
        BASIC_DATE_FORMATTER_23,
        BASIC_DATE_FORMATTER_24,
        BASIC_DATE_FORMATTER_25,
        BASIC_DATE_FORMATTER_26,
        BASIC_DATE_FORMATTER_27,
        BASIC_DATE_FORMATTER_28,
        BASIC_DATE_FORMATTER_29,
        BASIC_DATE_FORMATTER_30
    );
    
    /**
     * Parses the string with the first matching date/time formatter.
     * Values without a zone or offset are taken as UTC.
     * 
     * @param str
     * @return java.time.Instant
     */
    public static Instant parseDateTime(String str) {
        TemporalAccessor dateTime = null;
        // Formatters are tried in list order, and the first one that parses the whole text wins;
        // later ones are never consulted. Moving a layout earlier in the list therefore changes
        // how ambiguous text such as 10/11/12 is read.
        for (DateTimeFormatter formatter : DATE_TIME_FORMATTERS) {
            try {
                // parseBest returns the first query that can be built from the parsed fields. Text
                // with an offset or zone becomes an Instant, a date and time without a zone
                // becomes a LocalDateTime, and a bare date becomes a LocalDate. If no query can be
                // built, it throws DateTimeParseException, just as it does on a text mismatch.
                dateTime = formatter.parseBest(
                    str,
                    Instant::from,
                    LocalDateTime::from,
                    OffsetDateTime::from,
                    ZonedDateTime::from,
                    LocalDate::from
                );
            } catch (DateTimeParseException e) {
                // dateTime is assigned only on success, so a failed formatter leaves it null for
                // the check after the loop.
                continue;
            }
            break;
        }
        if (dateTime != null) {
            if (dateTime instanceof Instant) {
                return (Instant)dateTime;
            } else if (dateTime instanceof LocalDateTime) {
                // A local date-time is read as UTC, so 10:15:30 with no zone gives the instant
                // 10:15:30 UTC, independent of the JVM default zone.
                return ((LocalDateTime) dateTime).toInstant(ZoneOffset.UTC);
            } else if (dateTime instanceof OffsetDateTime) {
                return ((OffsetDateTime) dateTime).toInstant();
            } else if (dateTime instanceof ZonedDateTime) {
                return ((ZonedDateTime) dateTime).toInstant();
            } else if (dateTime instanceof LocalDate) {
                // A bare date becomes midnight UTC. A date followed by an offset, which ISO_DATE
                // and the shared tail both accept, also lands here, because none of the time-based
                // types can be built without a time; the offset is therefore ignored.
                return ((LocalDate) dateTime).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
        }
        // Reached when every formatter failed. The exception is unchecked, unlike the
        // ParseException that parseNoonInstant reports.
        throw new RuntimeException("Unable to parse '" + str + "' to an acceptable date/time");
    }
    
    /**
     * Parses a date to noon UTC of that day; if the string is not a plain date,
     * falls back to {@link #parseDateTime(String)}.
     * 
     * @param str
     * @return java.time.Instant
     * @throws java.text.ParseException
     */
    public static Instant parseNoonInstant(String str) throws ParseException {
        // A plain date becomes 12:00 UTC on that day, so viewed from any offset smaller than 12
        // hours in either direction it still falls on the same calendar date.
        try {
            // parseDate signals failure with a RuntimeException rather than ParseException;
            // because the catch takes Throwable, that failure still reaches the fallback.
            final ZonedDateTime utcDateNoon = parseDate(str)
                .atTime(LocalTime.NOON)
                .atZone(ZoneOffset.UTC);
            return utcDateNoon.toInstant();
        } catch (Throwable e) {
            // Text that is not a plain date, such as a full ISO date-time, is parsed as it stands
            // with no shift to noon. Any failure there, checked or not, is reported as
            // ParseException with error offset 0.
            try {
                return parseDateTime(str);
            } catch (Throwable e2) {
                throw new ParseException("Unable to parse string '" + str + "' to an Instant", 0);
            }
        }
    }
    
    /**
     * Parses the string with the first matching date formatter.
     * 
     * @param str
     * @return java.time.LocalDate
     */
    public static LocalDate parseDate(String str) {
        TemporalAccessor dateTime = null;
        // Uses the same first-match walk as parseDateTime over a shorter list that has no ISO
        // date-time or text-month layouts.
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // LocalDate::from is tried first, so a date result is preferred whenever the
                // parsed fields allow one.
                dateTime = formatter.parseBest(
                    str,
                    LocalDate::from,
                    LocalDateTime::from
                );
            } catch (DateTimeParseException e) {
                continue;
            }
            break;
        }
        // Only a LocalDate is returned; an all-formatters-failed null, or any other result, ends
        // in the exception below.
        if (dateTime != null && dateTime instanceof LocalDate) {
            return (LocalDate) dateTime;
        }
        throw new RuntimeException("Unable to parse '" + str + "' to an acceptable date/time");
    }
}
