package ValdaLia;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time that the add methods change in place. Only a date, or a date and time with an
 * optional fraction and offset, is accepted.
 */
public class DateValue {
  private LocalDateTime value;
  private ZoneOffset offset;
  private boolean dateOnly;

  public static DateValue parse(String text) {
    DateValue result = new DateValue();
    String s = text.trim().replace(' ', 'T');
    if (s.indexOf('T') < 0) {
      result.value = LocalDate.parse(s).atStartOfDay();
      result.dateOnly = true;
    } else if (s.endsWith("Z") || s.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
      OffsetDateTime dateTime = OffsetDateTime.parse(s);
      result.value = dateTime.toLocalDateTime();
      result.offset = dateTime.getOffset();
    } else {
      result.value = LocalDateTime.parse(s);
    }
    return result;
  }

  public void addYears(int n) {
    value = value.plusYears(n);
  }

  public void addMonths(int n) {
    value = value.plusMonths(n);
  }

  public void addDays(int n) {
    value = value.plusDays(n);
  }

  public void addHours(int n) {
    value = value.plusHours(n);
    dateOnly = false;
  }

  public void addMinutes(int n) {
    value = value.plusMinutes(n);
    dateOnly = false;
  }

  public void addSeconds(int n) {
    value = value.plusSeconds(n);
    dateOnly = false;
  }

  public void addMilliseconds(int n) {
    value = value.plusNanos(n * 1000000L);
    dateOnly = false;
  }

  public String format(String pattern) {
    ZoneOffset zone = offset == null ? ZoneOffset.UTC : offset;
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    // Proleptic Gregorian, as java.time counts, for dates before 1582 too.
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone));
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    f.setCalendar(calendar);
    return f.format(Date.from(value.toInstant(zone)));
  }

  public String toString() {
    if (dateOnly) {
      return value.toLocalDate().toString();
    }
    String text = value.format(DateTimeFormatter.ofPattern(value.getNano() == 0 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss.SSS"));
    return offset == null ? text : text + offset.getId();
  }
}
