/*
 * Formats and parses timestamps of the form yyyy-MM-ddTHH:mm:ss, with an optional fraction and a Z
 * or ±hh:mm suffix, as a java.text.DateFormat. Both format and parse work on clones of the
 * inherited calendar, so a call never changes the shared calendar's fields. Parsing moves a
 * ParsePosition forward through small helpers that each read fixed-width digits or a literal. A
 * failing helper throws, and parse turns that into an error index and a null result. The two
 * fields decide whether format prints a numeric offset and how many millisecond digits it writes.
 */
package com.welnemex.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Iso8601DateFormat extends DateFormat {
    /**
     * When false, format switches the clone to UTC and ends with Z; when true, it prints the
     * calendar's own fields and a signed offset.
     */
    private boolean withOffset = false;
    /**
     * How many of the three millisecond digits format prints, from 0 to 3; 0 drops the dot and the
     * fraction altogether.
     */
    private int fractionDigits = 0;

    /**
     * Starts with the default-zone calendar and number format; format converts away from that zone
     * while withOffset is false.
     */
    public Iso8601DateFormat() {
        setCalendar(Calendar.getInstance());
        setNumberFormat(NumberFormat.getInstance());
    }

    /**
     * Reads the run of digits at the position as milliseconds by padding with zeros and keeping
     * the first three, so "5" gives 500 and "123456" gives 123, yet the index moves past every
     * digit read.
     */
    private static int parseFraction(String str, ParsePosition pos) {
        final String right = str.substring(pos.getIndex());
        final String firstNonDigit = right.split("\\D")[0];
        final int result = Integer.parseInt((firstNonDigit + "000").substring(0, 3));
        pos.setIndex(pos.getIndex() + firstNonDigit.length());
        return result;
    }

    /**
     * Reads exactly count characters as a decimal number; text that is too short throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException, and parse
     * catches both.
     */
    private static int parseDigits(String str, ParsePosition pos, int count) {
        final int start = pos.getIndex();
        final int result = Integer.parseInt(str.substring(start, start + count));
        pos.setIndex(pos.getIndex() + count);
        return result;
    }

    /**
     * Pads the milliseconds to three digits and cuts them to the set count, so 45 ms with two
     * digits gives ".04".
     */
    private String formatFraction(Calendar calendar) {
        int digits = getFractionDigits();
        if (digits != 0) {
            return "." + String.format("%03d", calendar.get(Calendar.MILLISECOND)).substring(0, digits);
        }
        return "";
    }

    /**
     * A mismatch is thrown as IndexOutOfBoundsException, so parse reports it through the same
     * handler as input that ends too early.
     */
    private static void expectLiteral(String str, ParsePosition pos, String literal) {
        final int eatUntil = pos.getIndex() + literal.length();
        final String raw = str.substring(pos.getIndex(), eatUntil);
        if (!raw.equals(literal)) {
            throw new IndexOutOfBoundsException();
        }
        pos.setIndex(eatUntil);
    }

    /**
     * Reads hh:mm and returns unsigned milliseconds: "05:30" is 5 * 60 + 30 = 330 minutes, which
     * is 19,800,000 ms; the caller applies the sign.
     */
    private static int parseOffset(String str, ParsePosition pos) {
        int result = parseDigits(str, pos, 2);
        expectLiteral(str, pos, ":");
        result = result * 60 + parseDigits(str, pos, 2);
        return result * 60 * 1000;
    }

    private boolean isWithOffset() {
        return withOffset;
    }

    private int getFractionDigits() {
        return fractionDigits;
    }


    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo,
                               FieldPosition fieldPosition) {
        String offset = "Z";
        int offs = 0;
        // Works on a clone so that setTime and the UTC switch below leave the shared calendar as
        // it was.
        final Calendar calendar = (Calendar) getCalendar().clone();
        calendar.setTime(date);
        if (isWithOffset()) {
            // ZONE_OFFSET is the raw zone offset and does not include daylight saving time.
            offs = calendar.get(Calendar.ZONE_OFFSET);
            toAppendTo.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", calendar.getTime()));
            toAppendTo.append(formatFraction(calendar));
            offset = (offs >= 0) ? "+" : "-";
            offset += String.format("%1$02d:%2$02d",
                    offs / 3600000, offs % 3600000 / 1000);
        } else {
            // Prints the fields of the calendar set to UTC, which the trailing "Z" marks.
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            toAppendTo.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", calendar));
            toAppendTo.append(formatFraction(calendar));
        }
        // With withOffset false, offset is still "Z" here, and no fraction was printed while
        // fractionDigits is 0.
        toAppendTo.append(offset);
        // The field position spans from 0 to the end of the buffer, which includes any text the
        // caller had already put there.
        fieldPosition.setBeginIndex(0);
        fieldPosition.setEndIndex(toAppendTo.length());
        return toAppendTo;
    }


    @Override
    public Date parse(String str, ParsePosition position) {
        try {
            String right;

            // Uses a clone so that parsing leaves the shared calendar unchanged. Every field starts
            // unset, and the offset read from the text is the whole zone offset.
            Calendar calendar = (Calendar) getCalendar().clone();
            calendar.clear();
            calendar.set(Calendar.DST_OFFSET, 0);

            // Every field has a fixed width, so a four-digit year and two-digit month, day, hour,
            // minute and second are required.
            calendar.set(Calendar.YEAR, parseDigits(str, position, 4));
            expectLiteral(str, position, "-");
            // Calendar months count from 0, so "03" is stored as 2.
            calendar.set(Calendar.MONTH, parseDigits(str, position, 2) - 1);
            expectLiteral(str, position, "-");
            calendar.set(Calendar.DAY_OF_MONTH, parseDigits(str, position, 2));
            expectLiteral(str, position, "T");
            calendar.set(Calendar.HOUR_OF_DAY, parseDigits(str, position, 2));
            expectLiteral(str, position, ":");
            calendar.set(Calendar.MINUTE, parseDigits(str, position, 2));
            expectLiteral(str, position, ":");
            calendar.set(Calendar.SECOND, parseDigits(str, position, 2));

            right = str.substring(position.getIndex());
            // The fraction is optional; only a dot directly after the seconds starts one.
            if (right.startsWith(".")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.MILLISECOND, parseFraction(str, position));
            }
            right = str.substring(position.getIndex());
            // "Z" must be the whole rest of the text; a Z followed by anything falls through to
            // the error below.
            if (right.equals("Z")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.ZONE_OFFSET, 0);
                return calendar.getTime();
            }
            // After a + or - sign, exactly hh:mm is read, and any text after it is left past the
            // returned index.
            if (right.startsWith("+")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.ZONE_OFFSET, parseOffset(str, position));
                return calendar.getTime();
            }
            if (right.startsWith("-")) {
                position.setIndex(position.getIndex() + 1);
                // "-05:30" becomes a ZONE_OFFSET of -19,800,000 ms.
                calendar.set(Calendar.ZONE_OFFSET, -parseOffset(str, position));
                return calendar.getTime();
            }
            // Any other suffix, or none at all, fails with the error index at the start of the
            // suffix.
            position.setErrorIndex(position.getIndex());
            return null;
        } catch (IndexOutOfBoundsException e) {
            // not field specific
            position.setErrorIndex(position.getIndex());
            return null;
        } catch (NumberFormatException e) {
            // or illegal numbers
            position.setErrorIndex(position.getIndex());
            return null;
        }
    }
}
