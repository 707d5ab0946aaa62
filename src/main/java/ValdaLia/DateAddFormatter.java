/*
 * Adds a signed integer amount to one part of a parsed date and returns the result as text.
 * evaluate checks that it got three or four arguments, parses the amount as an int and the date
 * through DateValue.parse, then looks up the lower-cased part name in the static partCodes table,
 * where full names and abbreviations map to the same code. A switch on that code calls the
 * matching DateValue add method. The changed date is returned through toString, or through format
 * when a fourth argument is given. info supplies the descriptive markup for the formatter's
 * arguments.
 */
package ValdaLia;

import java.util.Hashtable;

import belvomex.odata.RSBException;
import belvomex.odata.RSBFormatter;

public class DateAddFormatter extends AbstractFormatter implements RSBFormatter {
    private static final int PART_YEAR = 0;
    private static final int PART_QUARTER = 1;
    private static final int PART_MONTH = 2;
    private static final int PART_DAY_OF_YEAR = 3;
    private static final int PART_DAY = 4;
    private static final int PART_WEEK = 5;
    private static final int PART_WEEKDAY = 6;
    private static final int PART_HOUR = 7;
    private static final int PART_MINUTE = 8;
    private static final int PART_SECOND = 9;
    private static final int PART_MILLISECOND = 10;
    private static final int PART_MICROSECOND = 11;
    private static final int PART_NANOSECOND = 12;
    /**
     * Maps each lower-case part name or abbreviation to one of the PART_ codes; shared by all
     * instances, filled once by the static block and afterwards only read by evaluate.
     */
    private static Hashtable partCodes = new Hashtable();

    public DateAddFormatter() {
    }

    public String info() {
        return "<rsb:info title='DATEADD (datepart , number , date [, dateformat])' desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'><ns prefix='SqlDate'         name='http://formatters.example/formatters/string' /><input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req='true'/><input name='number' desc='The number to be added.' req='true'/><input name='date' desc='The expression of the datetime data type.' /><input name='dateformat' desc='The optional output date format.' /><output desc='The new date.' xs:type='date'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws RSBException {
        // Exactly three or four arguments are accepted (part, amount, date and an optional output
        // format); any other count raises an exception before any parsing.
        if(args.length < 3) {
            throw Messages.createException(FormatterContext.nameOf(this), "You must set one parameter.", new Object[0]);
        } else if(args.length > 4) {
            throw Messages.createException(FormatterContext.nameOf(this), "You must set one parameter.", new Object[0]);
        } else {
            int amount;
            try {
                // Any parse failure, including a null value or one outside int range such as
                // 3000000000, becomes a formatter exception that quotes the raw text.
                amount = Integer.parseInt(args[1]);
            } catch (Exception e) {
                throw Messages.createException(FormatterContext.nameOf(this), "You must provide an integer. Provided [{0}].", new Object[]{args[1]});
            }

            DateValue date;
            try {
                // The date is parsed before the part name is checked, so an invalid date is
                // reported even when the part name is also invalid.
                date = DateValue.parse(args[2]);
            } catch (Exception e) {
                throw Messages.createException(FormatterContext.nameOf(this), "The value is not a valid datetime. Provided [{0}].", new Object[]{args[2]});
            }

            String format = null;
            if(args.length > 3) {
                format = args[3];
            }

            // Lower-casing makes the lookup case-insensitive, so "YYYY" finds the same code as
            // "yyyy"; a null part becomes an empty string, which is not in the table and ends in
            // the default branch.
            String part = args[0] == null ? "":args[0].toLowerCase();
            // Stays -1 when the name is unknown, which matches no case below.
            int partCode = -1;
            if(partCodes.containsKey(part)) {
                partCode = ((Integer)partCodes.get(part)).intValue();
            }

            switch(partCode) {
                case PART_YEAR:
                    date.addYears(amount);
                    break;
                case PART_QUARTER:
                    // A quarter is three months, so amount 2 adds 6 months.
                    date.addMonths(3 * amount);
                    break;
                case PART_MONTH:
                    date.addMonths(amount);
                    break;
                case PART_DAY_OF_YEAR:
                    // dayofyear and weekday both add plain days, the same as day.
                    date.addDays(amount);
                    break;
                case PART_DAY:
                    date.addDays(amount);
                    break;
                case PART_WEEK:
                    // A week adds 7 days per unit, so amount -2 moves the date back 14 days.
                    date.addDays(7 * amount);
                    break;
                case PART_WEEKDAY:
                    date.addDays(amount);
                    break;
                case PART_HOUR:
                    date.addHours(amount);
                    break;
                case PART_MINUTE:
                    date.addMinutes(amount);
                    break;
                case PART_SECOND:
                    date.addSeconds(amount);
                    break;
                case PART_MILLISECOND:
                    date.addMilliseconds(amount);
                    break;
                case PART_MICROSECOND:
                    // microsecond and nanosecond are recognised names, but they raise an exception
                    // and leave the date unchanged.
                    throw Messages.createException("dateadd", "Microsecond is not yet supported.", new Object[0]);
                case PART_NANOSECOND:
                    throw Messages.createException("dateadd", "Nanosecond is not yet supported.", new Object[0]);
                default:
                    throw Messages.createException("dateadd", "Invalid date part string [{0}].", new Object[]{part});
            }

            // The add call above changed date in place, so this formats the result; without a
            // fourth argument the default text form is used.
            return format == null?date.toString():date.format(format);
        }
    }

    static {
        // Codes match the PART_ constants; note that "y" maps to dayofyear rather than year, and
        // "m" means month while "mi" and "n" mean minute.
        partCodes.put("year", new Integer(0));
        partCodes.put("yy", new Integer(0));
        partCodes.put("yyyy", new Integer(0));
        partCodes.put("quarter", new Integer(1));
        partCodes.put("qq", new Integer(1));
        partCodes.put("q", new Integer(1));
        partCodes.put("month", new Integer(2));
        partCodes.put("mm", new Integer(2));
        partCodes.put("m", new Integer(2));
        partCodes.put("dayofyear", new Integer(3));
        partCodes.put("dy", new Integer(3));
        partCodes.put("y", new Integer(3));
        partCodes.put("day", new Integer(4));
        partCodes.put("dd", new Integer(4));
        partCodes.put("d", new Integer(4));
        partCodes.put("week", new Integer(5));
        partCodes.put("wk", new Integer(5));
        partCodes.put("ww", new Integer(5));
        partCodes.put("weekday", new Integer(6));
        partCodes.put("dw", new Integer(6));
        partCodes.put("hour", new Integer(7));
        partCodes.put("hh", new Integer(7));
        partCodes.put("minute", new Integer(8));
        partCodes.put("mi", new Integer(8));
        partCodes.put("n", new Integer(8));
        partCodes.put("second", new Integer(9));
        partCodes.put("ss", new Integer(9));
        partCodes.put("s", new Integer(9));
        partCodes.put("millisecond", new Integer(10));
        partCodes.put("ms", new Integer(10));
        partCodes.put("microsecond", new Integer(11));
        partCodes.put("mcs", new Integer(11));
        partCodes.put("nanosecond", new Integer(12));
        partCodes.put("ns", new Integer(12));
    }
}
