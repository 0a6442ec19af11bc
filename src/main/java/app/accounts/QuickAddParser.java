/*
 * Turns one line of quick-add text into a CalendarEvent with a start, an end, an optional repeat
 * rule and a title made of the leftover words. parseQuickAdd notes locale changes and picks a
 * zone. parseEvent then loads locale tables into shared fields, expands short day and month names,
 * and runs recurrence, date and time matchers in a fixed order, each returning a match object with
 * the text it consumed. Consumed pieces are cut out to form the title, and hours are adjusted for
 * pm words and implicit afternoons. The event is then saved at once through saveEventQuickly or
 * offered in createEditDialog.
 */
package app.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.EventClipboard;
import com.android.calendar.event.LongPressAddView;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.QuickAddActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarEvent;

import app.calendar2.JulianDayUtils;
import app.recurrence.EventRecurrence;
import app.recurrence2.CalendarCursorMapper;
import app.recurrence2.RecurrenceDateUtils;
import app.recurrence2.RecurrenceUtils;
import app.recurrence2.StringUtils;
import app.theme.AppUtils;
import ui.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickAddParser {
  /**
   * The single shared parser returned by getInstance; it keeps the Context of its first caller for
   * all later calls.
   */
  private static QuickAddParser instance;
  /**
   * Created lazily and refreshed to the current time in parseEvent; isToday reads it, so isToday
   * only gives meaningful answers after parseEvent has run.
   */
  private Calendar now;
  /**
   * Lowercase meridiem labels from DateUtils, reloaded after a locale change; isMorning also
   * rewrites amLabel on every call.
   */
  private String amLabel;
  private String pmLabel;
  /**
   * Locale string seen on the previous parseQuickAdd call, compared against the current one to set
   * localeChanged.
   */
  private String lastLocale;
  /**
   * Index 0 is Sunday. Despite the name these hold the lowercase DateUtils LENGTH_LONG names, and
   * every weekday matcher searches for these full forms after removeWeekdayWords has rewritten the
   * shorter ones.
   */
  private String[] shortDayNames = null;
  /**
   * Lowercase LENGTH_MEDIUM weekday names, the forms removeWeekdayWords replaces with the full
   * names.
   */
  private String[] mediumDayNames = null;
  /**
   * Lowercase LENGTH_SHORT weekday names, filled only when hasLongDayNames is true, that is when
   * the medium and short forms of Sunday differ.
   */
  private String[] longDayNames = null;
  /**
   * Always the identity 0..6, so weekdayIndex returns the Sunday-based index of a full name.
   */
  private Integer[] dayNumbers = null;
  /**
   * Index 0 is January, matching Calendar.MONTH; these hold the lowercase LENGTH_LONG names, the
   * only forms the month matchers search for.
   */
  private String[] shortMonthNames = null;
  private String[] mediumMonthNames = null;
  /**
   * LENGTH_SHORT month names, filled only when hasDistinctMonthNames reports that the medium and
   * short forms of February differ.
   */
  private String[] longMonthNames = null;
  /**
   * Locale keywords from R.array.birthdays; any one of them found in the text turns the event into
   * a yearly repeat.
   */
  private String[] birthdayKeywords = null;
  /**
   * Identity 0..11, the Calendar.MONTH value for each entry of shortMonthNames.
   */
  private Integer[] monthNumbers = null;
  /**
   * Parallel arrays from resources: replaceTimeNumbers swaps a word found at timeNumbers[i] for
   * timeValues[i], and localizeOrdinalLabels uses the same pairs.
   */
  private String[] timeNumbers = null;
  private String[] timeValues = null;
  /**
   * True when parseQuickAdd saw a different locale than on the previous call; every load method
   * then refills its tables even if they are already filled.
   */
  private boolean localeChanged = false;
  private boolean hasLongDayNames = false;
  private boolean hasLongMonthNames = false;

  /**
   * Zone id set at the start of parseEvent; every date matcher builds its Calendars in this zone,
   * so they rely on parseEvent setting it first.
   */
  private String timeZoneId = null;
  String[] examples = null;
  /**
   * Filled by buildOrdinalAlternation; findOrdinalIndex and localizeOrdinalLabels read it, so they
   * depend on a prior build.
   */
  String[] ordinalLabels = null;
  /**
   * Context of the first getInstance caller, used for resources and the 24-hour setting where a
   * method takes no Context argument.
   */
  private Context context;

  private QuickAddParser(Context context) {
    this.context = context;
  }

  /**
   * Synchronized so that concurrent first calls create only one instance; a Context passed after
   * the first call is ignored.
   */
  public static synchronized QuickAddParser getInstance(Context context) {
    if (instance == null) {
      instance = new QuickAddParser(context);
    }

    return instance;
  }

  // birthday keywords make the event repeat yearly
  public RecurrenceMatch parseYearlyRecurrence(Context context, String text) {
    // Scans the keywords in order with a case-insensitive substring test; the first hit returns a
    // match whose rrule carries only FREQ YEARLY and INTERVAL 1. Text and indexes stay unset, and
    // because parseEvent strips recurrence text only for matches found by its other recurrence
    // path, the keyword itself remains in the title. Returns null when no keyword occurs;
    // birthdayKeywords must already be loaded by loadBirthdayKeywords.
    RecurrenceMatch dateMatch;
    RecurrenceMatch result = null;
    int arrayLength = this.birthdayKeywords.length;

    String textCap = text.toLowerCase();
    for (int i = 0; i < arrayLength; i++) {
      if (!textCap.contains(birthdayKeywords[i].toLowerCase())) {
        continue;
      } else {
        dateMatch = new RecurrenceMatch();

        StringBuilder sb = new StringBuilder();
        EventRecurrence rRule = new EventRecurrence();
        rRule.interval = "1";
        rRule.freq = "YEARLY";
        RecurrenceUtils.appendPart(sb, "FREQ", "YEARLY");
        RecurrenceUtils.appendPart(sb, "INTERVAL", rRule.interval);
        dateMatch.rrule = sb.toString();

        return dateMatch;
      }
    }

    return result;
  }

  // 2014-12-04, 13.03.2015, 01/01/2015
  private DateMatch parseDate(String text) {
    // The four-digit-year-first form is tried before the others because it cannot be mistaken for
    // a day-first or month-first date.
    DateMatch match = parseIsoDate(text);
    if (match != null) {
      return match;
    }

    // the order of these two depends on the locale
    if (isUsLocale()) {
      // Both numeric parsers use the same regex, so whichever runs first claims any match: under
      // en_US, en_CA or en_PH "05/06/" followed by a year reads as May 6, elsewhere as 5 June. The
      // second parser only gets a chance when the first one's parse fails.
      match = parseMdyDate(text);
      if (match != null) {
        return match;
      }
      match = parseDmyNumeric(text);
      if (match != null) {
        return match;
      }
    } else {
      match = parseDmyNumeric(text);
      if (match != null) {
        return match;
      }
      match = parseMdyDate(text);
      if (match != null) {
        return match;
      }
    }

    // Reached only when no numeric form matched, so match is still null here; the Korean
    // year-month-day form is tried last.
    if (isKorean()) {
      match = parseKoreanFullDate(text);
      if (match != null) return match;
    }

    return match;
  }

  /**
   * Matches the locale's phrase for the day after tomorrow and returns an offset of 2 from today
   * with no startDate; locales without a phrase get null. startIndex and endIndex are left at 0.
   */
  private DateMatch parseDayAfterTomorrow(String text) {
    String pattern = null;
    if (isKorean()) {
      pattern = "(^|\\s)(내일)?\\s?모레";
    } else if (isEnglish()) {
      pattern = "(the)?\\s?day\\s?after\\s?tomorrow";
    } else if (isFrench()) {
      pattern = "(après-demain|après\\s?demain)";
    } else if (isSpanish()) {
      pattern = "pasado\\s?mañana";
    } else if (isChinese()) {
      pattern = "后天";
    } else if (isJapanese()) {
      pattern = "明後日";
    } else return null;

    Pattern parserPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = parserPattern.matcher(text);

    if (m.find()) {
      // The group is trimmed to drop a captured leading space and then found again with indexOf,
      // so the first occurrence of that wording in the text is what gets recorded.
      String matchedText = m.group().trim();
      int matchIndex = text.indexOf(matchedText);
      DateMatch dateMatch = new DateMatch();
      dateMatch.text = text.substring(matchIndex, matchIndex + matchedText.length());
      dateMatch.dayOffset = 2;
      return dateMatch;
    }

    return null;
  }

  /**
   * For Japanese, Chinese, French and Spanish the resource word itself is the pattern and may sit
   * inside other text; other locales require whitespace or the text edge around the lowercased
   * word, and English also accepts "tmr". The result is an offset of 1 from today together with
   * the trimmed word's position, so parseEvent can later strip it from the title.
   */
  private DateMatch parseTomorrow(String text) {
    String pattern = null;

    if (isJapanese() || isChinese() || isFrench() || isSpanish()) {
      pattern = context.getResources().getString(R.string.tomorrow);
    } else if (isEnglish()) {
      pattern = "(^|\\s)("
              + context.getResources().getString(R.string.tomorrow).toLowerCase()
              + "|tmr)($|\\s)";
    } else {
      pattern =
              "(^|\\s)"
                      + context.getResources().getString(R.string.tomorrow).toLowerCase()
                      + "($|\\s)";
    }

    Pattern parserPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = parserPattern.matcher(text);

    if (m.find()) {
      String matchedText = m.group().trim();
      int matchIndex = text.indexOf(matchedText);
      DateMatch dateMatch = new DateMatch();
      dateMatch.text = text.substring(matchIndex, matchIndex + matchedText.length());
      dateMatch.dayOffset = 1;
      dateMatch.startIndex = matchIndex;
      dateMatch.endIndex = matchIndex + matchedText.length();

      return dateMatch;
    }

    return null;
  }

  private DateMatch parseKoreanDate(String text) {
    // Reads a numeric month and day around 월 and an optional 일 and builds that date in the current
    // year; unlike the month-name parsers it never rolls to the next year. For "3월 15일", month 3
    // becomes Calendar.MONTH 2 and the day is 15.
    Pattern rexpr = Pattern.compile("\\d{1,2}(\\s)?월(\\s)?\\d{1,2}(\\s)?일?");
    Matcher m = rexpr.matcher(text);
    if (m.find()) {
      String match = m.group().trim();
      int monthIndx = match.indexOf("월");
      int dayIndx = match.indexOf("일");
      // Without the trailing 일 the day digits run to the end of the match.
      if (dayIndx == -1) {
        dayIndx = match.length();
      }
      int month = parseFirstNumber(match.substring(0, monthIndx).trim());
      int day = parseFirstNumber(match.substring(monthIndx + 1, dayIndx).trim());
      DateMatch dateMatch = new DateMatch();

      // Starts from today in timeZoneId as normalized by JulianDayUtils.normalizeDay, so only the
      // month and day are replaced.
      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);

      truncatedTime.set(Calendar.MONTH, month - 1);
      truncatedTime.set(Calendar.DAY_OF_MONTH, day);
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = truncatedTime;

      return dateMatch;
    }

    return null;
  }

  private TimeMatch parseKoreanTime(String text, DateMatch dateMatch) {
    // Collects every hour phrase ending in 시 that lies outside the date span. The first accepted
    // becomes the start and any later one the end, and a second match widens matchedTexts[0] to
    // the whole range so parseEvent strips it at once. Trace for "오후2시~4시": the first match gives
    // hour text "오후2", the 오후 prefix makes it 14, and the empty minute is left blank; the second
    // gives end hour 4 and minute 0, which parseEvent lifts to 16 because it is below 14.
    Pattern rexpr = Pattern.compile("(점심|오후|저녁)?\\d{1,2}(\\s)?시(\\s)?(\\d{1,2})?(\\s)?(분)?(까지)?(에)?");
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String match;
    int indx;
    // The next search resumes just past the current match, so each phrase is visited once.
    for (int i = 0; m.find(i); i = indx + match.length()) {
      match = m.group().trim();
      // On the first pass indexOf searches from the start of the text; later passes search from i,
      // so an identical earlier phrase is not found again.
      if (i == 0) {
        indx = text.indexOf(match);
        if (isOutsideMatch(dateMatch, indx, match.length())) {
          if (timeMatch == null) {
            timeMatch = new TimeMatch();
          }
          // The hour text is everything before 시 and may still include a prefix; parseFirstNumber
          // later reduces it to its digits.
          String hour = match.substring(0, match.indexOf("시"));
          timeMatch.startHour = hour.trim();

          // the hour may carry a prefix such as 오후, so only its digits are parsed
          if (hasAmPm(match) && parseFirstNumber(timeMatch.startHour) < 12) {
            timeMatch.startHour = Integer.toString(parseFirstNumber(hour.trim()) + 12);
          }
          timeMatch.startMinute =
                  match.substring(match.indexOf("시") + 1, match.length());
          timeMatch.startMinute =
                  timeMatch.startMinute.replaceAll(" ", "");
          if (timeMatch.startMinute.endsWith("분")) {
            timeMatch.startMinute =
                    timeMatch.startMinute.substring(0, timeMatch.startMinute.length() - 1);
            timeMatch.startMinute =
                    timeMatch.startMinute.trim();
          }
          timeMatch.startIndex = text.indexOf(match);
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = match;
        }
      } else {
        indx = text.indexOf(match, i);
        if (isOutsideMatch(dateMatch, indx, match.length())) {
          if (timeMatch == null) {
            timeMatch = new TimeMatch();
          }

          if (timeMatch.startHour == null) {
            String hour = match.substring(0, match.indexOf("시"));
            timeMatch.startHour = hour.trim();

            if (hasAmPm(match) && parseFirstNumber(timeMatch.startHour) < 12) {
              timeMatch.startHour = Integer.toString(parseFirstNumber(hour.trim()) + 12);
            }
            timeMatch.startMinute =
                    match.substring(match.indexOf("시") + 1, match.length());
            if (timeMatch.startMinute.endsWith("분")) {
              timeMatch.startMinute = timeMatch.startMinute.substring(0, timeMatch.startMinute.length() - 1);
              timeMatch.startMinute = timeMatch.startMinute.trim();
            }
            timeMatch.startIndex = text.indexOf(match);
            if (timeMatch.matchedTexts == null) {
              timeMatch.matchedTexts = new String[2];
            }
            timeMatch.matchedTexts[0] = match;
          } else {
            String hour = match.substring(0, match.indexOf("시"));
            timeMatch.endHour = hour.trim();
            if (hasAmPm(match) && parseFirstNumber(timeMatch.endHour) < 12) {
              timeMatch.endHour = Integer.toString(parseFirstNumber(hour.trim()) + 12);
            }
            timeMatch.endMinute = match.substring(match.indexOf("시") + 1, match.length());
            // The end minute is normalized to a number string, so a missing minute becomes "0".
            timeMatch.endMinute = Integer.toString(parseFirstNumber(timeMatch.endMinute));
            timeMatch.endIndex = text.indexOf(match);
            timeMatch.matchedTexts[0] = text.substring(timeMatch.startIndex, timeMatch.endIndex + match.length());
            timeMatch.matchedTexts[1] = text.substring(timeMatch.endIndex, timeMatch.endIndex + match.length());
          }
        }
      }
    }
    return timeMatch;
  }

  // two weekday names, e.g. monday - wednesday
  private DateMatch parseWeekdayRange(String text) {
    // Needs two different weekday names: the first found name fixes the start and the second the
    // end. The start goes into next week when it is earlier in the week than today or a next-week
    // word is present, unless shouldAdvanceWeek forbids it. The end is 1 to 7 days after the
    // start. Trace on a Wednesday for "monday - wednesday": the offset is 1-3 = -2, advanced by 7
    // to 5 days ahead, and the end is 3-1 = 2 days after that.
    DateMatch dateMatch;

    if (containsWeekday(text)) {
      dateMatch = new DateMatch();
      GroupMatch[] weekDayMatches = parseWeekdayMatches(text);

      GroupMatch firstMatch = weekDayMatches[0];
      GroupMatch secondMatch = weekDayMatches[1];

      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);

      // Sunday is 0 here, matching dayNumbers.
      int currentDay = AppUtils.toZeroBasedDay(truncatedTime.get(Calendar.DAY_OF_WEEK));

      boolean isNextWeek = false;
      int offset = firstMatch.dayOfWeek - currentDay;
      if (offset < 0) {
        isNextWeek = true;
      }

      // setNextWeekHint also records the next-week words in dateMatch.nextWeekText so that
      // parseEvent can remove them.
      isNextWeek = setNextWeekHint(dateMatch, text, firstMatch.text, isNextWeek);

      int firstCount = 0;
      if (isNextWeek || offset < 0) {
        if (shouldAdvanceWeek(currentDay, firstMatch.dayOfWeek, isNextWeek)) {
          firstCount = offset + 7;
        } else {
          firstCount = offset;
        }
      } else {
        firstCount = offset;
      }

      // Adding to DAY_OF_MONTH relies on Calendar leniency to roll into the next month.
      truncatedTime.set(Calendar.DAY_OF_MONTH, truncatedTime.get(Calendar.DAY_OF_MONTH) + firstCount);

      int secondCount = secondMatch.dayOfWeek - firstMatch.dayOfWeek;
      // An end earlier in the week than the start wraps forward: friday to monday gives 1-5 = -4,
      // plus 7 = 3 days.
      if (secondCount <= 0) {
        secondCount = secondCount + 7;
      }

      Calendar truncatedTime2 =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
      truncatedTime2.set(Calendar.DAY_OF_MONTH, truncatedTime2.get(Calendar.DAY_OF_MONTH) + secondCount);

      dateMatch.startDate = truncatedTime;
      dateMatch.endDate = truncatedTime2;
      dateMatch.startIndex = firstMatch.startIndex;
      dateMatch.endIndex = secondMatch.endIndex;
      // The date text spans from the first name through the second, so separators between them are
      // removed with it.
      dateMatch.text = text.substring(dateMatch.startIndex, dateMatch.endIndex);
    } else {
      dateMatch = null;
    }

    return dateMatch;
  }

  private GroupMatch[] parseWeekdayMatches(String text) {
    // Finds weekday names with a case-insensitive alternation of the full names. The first becomes
    // element 0 and each later match overwrites element 1, so element 1 ends up as the last name
    // found. Elements stay null when fewer names are found.
    GroupMatch[] weekDayMatches = new GroupMatch[2];
    Pattern parserPattern = Pattern.compile(buildShortDayAlternation(), Pattern.CASE_INSENSITIVE);
    Matcher m = parserPattern.matcher(text);

    GroupMatch firstMatch = null;
    GroupMatch secondMatch = null;
    String match;
    for (int i = 0; m.find(i); i += match.length()) {
      match = m.group();
      // Positions come from indexOf on the whole text, so a repeated name reports its first
      // occurrence.
      int locatIndx = text.indexOf(match);
      if (firstMatch == null) {
        firstMatch = new GroupMatch();
        firstMatch.text = text.substring(locatIndx, match.length() + locatIndx);
        firstMatch.dayOfWeek = weekdayIndex(match.toLowerCase());
        firstMatch.startIndex = locatIndx;
        firstMatch.endIndex = locatIndx + match.length();
        weekDayMatches[0] = firstMatch;
      } else {
        if (secondMatch == null) {
          secondMatch = new GroupMatch();
        }
        secondMatch.text = text.substring(locatIndx, match.length() + locatIndx);
        secondMatch.dayOfWeek = weekdayIndex(match.toLowerCase());
        secondMatch.startIndex = locatIndx;
        secondMatch.endIndex = locatIndx + match.length();
        weekDayMatches[1] = secondMatch;
      }
    }

    return weekDayMatches;
  }

  // true when more than one weekday name appears in the text
  private boolean containsWeekday(String text) {
    // Counts how many of the seven full names occur at least once, so a single name written twice
    // still counts as one and gives false.
    String lowerText = text.toLowerCase();
    boolean result = false;
    int count = 0;
    for (int i = 0; i < 7; i++) {
      if (lowerText.indexOf(shortDayNames[i]) != -1) {
        count++;
      }
    }

    return count > 1 ? true : result;
  }

  // monday afternoon meeting
  private DateMatch parseWeekdayName(String text) {
    // Walks Sunday to Saturday and returns for the first name present in the text, not the first
    // one in reading order. The offset is the distance from today's weekday, pushed a week ahead
    // when negative or when a next-week word appears, subject to shouldAdvanceWeek. On a Friday
    // (5), "monday" gives 1-5 = -4, plus 7 = 3. On a Tuesday (2), "next thursday" gives 2 plus 7 =
    // 9. On a Sunday (0), "next monday" stays 1.
    Calendar now =
            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    now.setTimeInMillis(System.currentTimeMillis());
    int currentDayInt = AppUtils.toZeroBasedDay(now.get(Calendar.DAY_OF_WEEK));
    String lowerText = text.toLowerCase();

    for (int i = 0; i < 7; i++) {
      boolean isNextWeek = false;
      int indx = lowerText.indexOf(shortDayNames[i]);
      if (indx != -1) {
        DateMatch dateMatch = new DateMatch();
        int offset = dayNumbers[i] - currentDayInt;

        if (offset < 0) {
          isNextWeek = true;
        }

        dateMatch.dayOffset = offset;
        dateMatch.startIndex = indx;
        dateMatch.endIndex = indx + shortDayNames[i].length();
        dateMatch.text = text.substring(indx, indx + shortDayNames[i].length());

        // Locales outside English, Korean, French and Spanish, apart from Chinese, get only the
        // past-day rollover and no next-week words.
        if (isOtherLocale() && !isChinese()) {
          if (isNextWeek) {
            dateMatch.dayOffset += 7;
          }
          return dateMatch;
        }

        String dayPattern;

        if (isKorean()) {
          dayPattern = "다\\s?음\\s?주\\s?" + dateMatch.text;
        } else if (isEnglish()) {
          dayPattern = "(next)\\s?(week)?\\s?" + dateMatch.text;
        } else if (isFrench()) {
          dayPattern = "(prochain)?\\s?" + dateMatch.text + "\\s?(prochain)?";
        } else if (isSpanish()) {
          dayPattern = "(próximo)?\\s?" + dateMatch.text + "\\s?(próximo|que viene)?";
        } else if (isChinese()) {
          dayPattern = "(下个)?\\s?" + dateMatch.text;
        } else {
          dayPattern = "";
        }

        Pattern parserPattern = Pattern.compile(dayPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = parserPattern.matcher(text);

        boolean nextHint = false;
        if (m.find()) {
          String match = m.group().trim();
          // The matched text includes any next-week words, so parseEvent strips them together with
          // the day name.
          dateMatch.text = match;
          if (isFrench()) {
            if (match.toLowerCase().contains("prochain")) {
              nextHint = true;
            } else {
              nextHint = false;
            }
          } else if (isSpanish()) {
            if (match.toLowerCase().contains("próximo") || match.toLowerCase().contains("que viene")) {
              nextHint = true;
            } else {
              nextHint = false;
            }
          } else if (isChinese()) {
            if (match.toLowerCase().contains("下个")) {
              nextHint = true;
            } else {
              nextHint = false;
            }
          } else {
            // English and Korean reach here only when their mandatory next-week words matched.
            nextHint = true;
          }
        } else {
          nextHint = false;
        }
        // An English "on" before the day leaves the title with it ("Meeting on friday").
        int at = text.indexOf(dateMatch.text);
        // The at >= 3 test keeps the startsWith offset from going negative.
        if (isEnglish() && at >= 3 && text.startsWith("on ", at - 3)) {
          dateMatch.text = "on " + dateMatch.text;
        }

        // Adds a week when next-week words were found or the day has already passed this week,
        // except where shouldAdvanceWeek rules it out for a Sunday.
        if (nextHint || isNextWeek) {
          if (shouldAdvanceWeek(currentDayInt, dayNumbers[i], nextHint)) {
            dateMatch.dayOffset += 7;
          }
        }

        return dateMatch;
      }
    }

    return null;
  }

  private DateMatch parseFrenchMonthRange(String text) {
    // French range with month names, trying December down to January. The first month that is a
    // whole word and fits one of the two patterns wins, while a month that fits neither lets the
    // loop try the next. A start month earlier than the current month moves to next year. For "du
    // 28 mars au 2 avril", avril is seen first but fails both patterns; then mars matches, the
    // start is 28 March, and the second month found in the rest gives 2 April.
    Pattern rexpr = null;
    String lowerText = text.toLowerCase();

    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar monthCal =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        monthCal.setTimeInMillis(System.currentTimeMillis());
        monthCal = JulianDayUtils.normalizeDay(monthCal);
        int currMonth = monthCal.get(Calendar.MONTH);
        monthCal.set(Calendar.MONTH, monthNumbers[i]);

        if (monthCal.get(Calendar.MONTH) < currMonth) {
          monthCal.set(Calendar.YEAR, monthCal.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        // First form: optional "à partir du", then "du", the day, this month, a range word, the
        // end day and an optional second month.
        rexpr =
                Pattern.compile(
                        "(à partir du\\s)?(du\\s?)"
                                + "\\d{1,2}(er|ème)?\\s?"
                                + monthNumber
                                + "\\s?"
                                + "(-|~|au|jusqu'au)"
                                + "\\s?\\s?"
                                + "\\d{1,2}(er|ème)?\\s?"
                                + buildOptionalMonthAlternation(),
                        Pattern.CASE_INSENSITIVE);
        Matcher m = rexpr.matcher(text);

        if (m.find()) {
          String match;
          int indx;
          int len;
          DateMatch dateMatch = new DateMatch();

          match = m.group().trim();
          indx = text.indexOf(match);
          len = match.length();

          // The month text is removed first so the first number read is the start day; the text
          // after those digits is then searched for a second month and the end day.
          match = match.replace(monthNumber, "");
          int firstMonthDay = parseFirstNumber(match);
          String dayStr = Integer.toString(firstMonthDay);
          match = match.substring(match.indexOf(dayStr) + dayStr.length());
          // Without a second month name the end keeps the start month.
          MonthMatch monthMatch = parseMonthInText(monthCal.get(Calendar.MONTH), match);
          if (monthMatch.monthName != null) {
            match = match.replace(monthMatch.monthName, "");
          }

          int secondMonthDay = parseFirstNumber(match);

          monthCal.set(Calendar.DAY_OF_MONTH, firstMonthDay);
          Calendar truncatedTime2 =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          // The end copies the start, so it shares the start's year even when its month differs.
          truncatedTime2.setTimeInMillis(monthCal.getTimeInMillis());
          truncatedTime2.set(Calendar.MONTH, monthMatch.month);
          truncatedTime2.set(Calendar.DAY_OF_MONTH, secondMonthDay);

          dateMatch.text = text.substring(indx, indx + len);
          dateMatch.startDate = monthCal;
          dateMatch.endDate = truncatedTime2;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + len;
          return dateMatch;
        } else {
          // The second form puts the month before the start day and an optional month before the
          // end day.
          rexpr =
                  Pattern.compile(
                          "(à partir du\\s)?(du\\s?)"
                                  + monthNumber
                                  + "\\s?"
                                  + "\\d{1,2}(er|ème)?\\s?"
                                  + "(-|~|au|jusqu'au)\\s?"
                                  + buildOptionalMonthAlternation()
                                  + "\\s?\\d{1,2}(er|ème)?",
                          Pattern.CASE_INSENSITIVE);
          m = rexpr.matcher(text);
          if (m.find()) {
            String match;
            int indx;
            int len;
            DateMatch dateMatch = new DateMatch();
            match = m.group().trim();
            indx = text.indexOf(match);
            len = match.length();

            match = match.replace(monthNumber, "");
            int firstMonthDay = parseFirstNumber(match);
            String dayStr = Integer.toString(firstMonthDay);
            match = match.substring(match.indexOf(dayStr) + dayStr.length());
            MonthMatch monthMatch = parseMonthInText(monthCal.get(Calendar.MONTH), match);
            if (monthMatch.monthName != null) {
              match = match.replace(monthMatch.monthName, "");
            }
            int secondMonthDay = parseFirstNumber(match);

            monthCal.set(Calendar.DAY_OF_MONTH, firstMonthDay);
            Calendar truncatedTime2 =
                    Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            truncatedTime2.setTimeInMillis(monthCal.getTimeInMillis());
            truncatedTime2.set(Calendar.MONTH, monthMatch.month);
            truncatedTime2.set(Calendar.DAY_OF_MONTH, secondMonthDay);

            dateMatch.text = text.substring(indx, indx + len);
            dateMatch.startDate = monthCal;
            dateMatch.endDate = truncatedTime2;
            dateMatch.startIndex = indx;
            dateMatch.endIndex = indx + len;

            return dateMatch;
          }
        }
      }
    }

    return null;
  }

  private TimeMatch parseSpanishTimeRange(String text, DateMatch dateMatch) {
    // Spanish times introduced by de, desde, a la or hasta la; the first accepted match sets the
    // start and any later one the end. The minute follows ":" or "." when present; otherwise a
    // four-digit run is split so its last two digits are the minutes, so "a las 1030" gives 10:30.
    Pattern rexpr = Pattern.compile("(de|desde|a la|hasta la)s?(\\s)\\d{1,2}(\\s)?(:|\\.)?(y )?(\\d{1,2})?", Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String hour = "0";
    String min = "0";
    String match;
    for (int i = 0; m.find(i); i += match.length()) {
      match = m.group().trim();
      int indx = text.indexOf(match);
      if (isOutsideMatch(dateMatch, indx, match.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        // The ":" and "." branches read the hour from the digits before the separator and the
        // minute from the digits after it.
        if (match.contains(":")) {
          hour = extractDigits(match.substring(0, match.indexOf(":")));
          min = extractDigits(match.substring(match.indexOf(":")));
        } else if (match.contains(".")) {
          hour = extractDigits(match.substring(0, match.indexOf(".")));
          min = extractDigits(match.substring(match.indexOf(".")));
        } else {
          String digits = extractDigitsHour(match);
          // With no separator, extractDigitsHour returns up to four digits with an optional space,
          // and anything longer than two characters gives up its last two as minutes.
          if (digits.length() > 2) {
            hour = digits.substring(0, digits.length() - 2);
            min = digits.substring(digits.length() - 2);
          } else if (digits.length() <= 2) {
            hour = digits.substring(0, digits.length());
          }
        }

        hour = Integer.toString(parseFirstNumber(hour));
        min = Integer.toString(parseFirstNumber(min));

        // Only a pm marker inside the matched text counts here; pm words elsewhere in the text are
        // handled in parseEvent.
        if (hasAmPm(match) && Integer.parseInt(hour) < 12) {
          hour = Integer.toString(Integer.parseInt(hour) + 12);
        }
        if (timeMatch.startHour == null) {
          timeMatch.startHour = hour.trim();
          timeMatch.startMinute = min;
          timeMatch.startIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = match;
        } else {
          timeMatch.endHour = hour.trim();
          timeMatch.endMinute = min;
          timeMatch.endIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[1] = match;
        }
      }
    }

    return timeMatch;
  }

  // 1 de mayo
  private DateMatch parseSpanishDayMonth(String text) {
    // Spanish single date, day first as in "el 1 de mayo" or month first, trying December down to
    // January with whole-word months. A month earlier than the current one moves to next year, and
    // the day is the first number left after the month name is cut out.
    String lowerText = text.toLowerCase();
    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);

        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);
        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        // The optional "el" and "de" are part of the match, so they leave the title with the date.
        Pattern rexpr = Pattern.compile("(el)?\\s?" + "\\d{1,2}º?\\s?(de)?\\s?" + monthNumber, Pattern.CASE_INSENSITIVE);
        Matcher m = rexpr.matcher(text);

        if (m.find()) {
          DateMatch dateMatch = new DateMatch();

          String match = m.group().trim();
          int day = parseFirstNumber(match.replace(monthNumber, ""));
          truncatedTime.set(Calendar.DAY_OF_MONTH, day);

          int indx = text.indexOf(match);
          dateMatch.text = text.substring(indx, indx + match.length());
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + match.length();

          return dateMatch;
        } else {
          // The month-first form is tried only when the day-first one fails for this month.
          rexpr = Pattern.compile(monthNumber + "\\s?\\d{1,2}º?", Pattern.CASE_INSENSITIVE);
          m = rexpr.matcher(text);
          if (m.find()) {
            DateMatch dateMatch = new DateMatch();

            String match = m.group().trim();
            int day = parseFirstNumber(match.replace(monthNumber, ""));
            truncatedTime.set(Calendar.DAY_OF_MONTH, day);

            int indx = text.indexOf(match);
            dateMatch.text = text.substring(indx, indx + match.length());
            dateMatch.startDate = truncatedTime;
            dateMatch.startIndex = indx;
            dateMatch.endIndex = indx + match.length();

            return dateMatch;
          }
        }
      }
    }

    return null;
  }

  private DateMatch parseLocaleDate(String text) {
    // Single-date dispatch by locale: Korean tries the month-day form and then a bare day, English
    // the ordinal forms, French and Spanish their article forms, and Chinese and Japanese the 月日
    // form. Every locale falls back to parseMonthNumberDay when its own form finds nothing.
    DateMatch dateMatch;

    if (isKorean()) {
      dateMatch = parseKoreanDate(text);
      if (dateMatch != null) return dateMatch;

      dateMatch = parseKoreanDay(text);
      if (dateMatch != null) return dateMatch;
    } else if (isEnglish()) {
      dateMatch = parseOrdinalDayMonth(text);
      if (dateMatch != null) return dateMatch;
    } else if (isFrench()) {
      dateMatch = parseFrenchDayMonth(text);
      if (dateMatch != null) return dateMatch;
    } else if (isSpanish()) {
      dateMatch = parseSpanishDayMonth(text);
      if (dateMatch != null) return dateMatch;
    } else if (isChineseOrJapanese()) {
      dateMatch = parseChineseDate(text);
      if (dateMatch != null) return dateMatch;
    }

    return parseMonthNumberDay(text);
  }

  private DateMatch parseMonthRange(String text) {
    // Date-range dispatch by locale; Chinese, Japanese and other locales go straight to
    // parseMonthNameDate, which is also the fallback for every locale.
    DateMatch dateMatch;

    if (isEnglish()) {
      dateMatch = parseFromMonthRange(text);
      if (dateMatch != null) return dateMatch;
    } else if (isKorean()) {
      dateMatch = parseKoreanMonthRange(text);
      if (dateMatch != null) return dateMatch;

      dateMatch = parseKoreanDayRange(text);
      if (dateMatch != null) return dateMatch;
    } else if (isFrench()) {
      dateMatch = parseFrenchMonthRange(text);
      if (dateMatch != null) return dateMatch;
    } else if (isSpanish()) {
      dateMatch = parseSpanishMonthRange(text);
      if (dateMatch != null) return dateMatch;
    }

    return parseMonthNameDate(text);
  }

  // march 15-18 dental cleaning
  private DateMatch parseMonthNameDate(String text) {
    // Range with one month name and two days joined by "-" or "~", month first or last, trying
    // December down to January with whole-word months and rolling to next year for months before
    // the current one. For "march 15-18" the month text is removed to leave " 15-18", which is
    // split at "-" into days 15 and 18 of the same month.
    Pattern rexpr;
    String lowerText = text.toLowerCase();
    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);

        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);
        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        rexpr = Pattern.compile(monthNumber + "\\s?" + "\\d{1,2}" + "\\s?[-~]\\s?" + "\\d{1,2}", Pattern.CASE_INSENSITIVE);
        Matcher m = rexpr.matcher(text);

        String separator = "~";
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();

          String fullMatch = m.group().trim();
          String match = fullMatch.replace(monthNumber, "");
          int indx = text.indexOf(fullMatch);
          // "-" is used as the separator when present, otherwise "~".
          int separatorIndx = match.indexOf(match.contains("-") ? "-" : separator);

          String dayStr1 = match.substring(0, separatorIndx);
          String dayStr2 = match.substring(separatorIndx + 1);

          int day1 = parseFirstNumber(dayStr1);
          truncatedTime.set(Calendar.DAY_OF_MONTH, day1);
          Calendar truncatedTime2 =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());

          // In this pattern the text after the separator holds only digits, so the end month stays
          // the start month.
          MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), dayStr2);
          truncatedTime2.set(Calendar.MONTH, monthMatch.month);

          if (monthMatch.monthName != null) {
            dayStr2 = dayStr2.replace(monthMatch.monthName, "");
          }
          int day2 = parseFirstNumber(dayStr2);
          truncatedTime2.set(Calendar.DAY_OF_MONTH, day2);

          dateMatch.text = text.substring(indx, indx + fullMatch.length());
          dateMatch.startDate = truncatedTime;
          dateMatch.endDate = truncatedTime2;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + fullMatch.length();
          return dateMatch;
        } else {
          rexpr = Pattern.compile("\\d{1,2}" + "\\s?[-~]\\s?" + "\\d{1,2}" + "\\s?" + monthNumber, Pattern.CASE_INSENSITIVE);
          m = rexpr.matcher(text);
          if (m.find()) {
            DateMatch dateMatch = new DateMatch();

            String fullMatch = m.group().trim();
            String match = fullMatch.replace(monthNumber, "");
            String rangeSeparator = match.contains("-") ? "-" : separator;
            int indx = text.indexOf(fullMatch);
            int separatorIndx = match.indexOf(rangeSeparator);

            String dayStr1 = match.substring(0, separatorIndx);
            String dayStr2 = match.substring(separatorIndx + 1);

            int day1 = parseFirstNumber(dayStr1);
            MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), dayStr2);
            if (monthMatch.monthName != null) {
              dayStr2 = dayStr2.replace(monthMatch.monthName, "");
            }
            int day2 = parseFirstNumber(dayStr2);

            truncatedTime.set(Calendar.DAY_OF_MONTH, day1);
            Calendar truncatedTime2 =
                    Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
            truncatedTime2.set(Calendar.MONTH, monthMatch.month);
            truncatedTime2.set(Calendar.DAY_OF_MONTH, day2);

            dateMatch.text = text.substring(indx, indx + fullMatch.length());
            dateMatch.startDate = truncatedTime;
            dateMatch.endDate = truncatedTime2;
            dateMatch.startIndex = indx;
            dateMatch.endIndex = indx + fullMatch.length();
            return dateMatch;
          }
        }
      }
    }

    return null;
  }

  private DateMatch parseMonthNumberDay(String text) {
    // Single day next to a full month name, month first or day first, trying December down to
    // January. Unlike the other month parsers there is no whole-word test, so the month name may
    // sit inside a longer word. A month earlier than the current one moves to next year, while the
    // current month stays in this year even when the day has already passed.
    Pattern rexpr;
    String lowerText = text.toLowerCase();
    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx == -1) continue;

      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
      int currMonth = truncatedTime.get(Calendar.MONTH);

      truncatedTime.set(Calendar.MONTH, monthNumbers[i]);
      if (truncatedTime.get(Calendar.MONTH) < currMonth) {
        truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
      }

      monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
      rexpr = Pattern.compile(monthNumber + "\\s?" + "\\d{1,2}", Pattern.CASE_INSENSITIVE);
      Matcher m = rexpr.matcher(text);

      if (m.find()) {
        DateMatch dateMatch = new DateMatch();

        String match = m.group().trim();
        int day = parseFirstNumber(match.replace(monthNumber, ""));
        truncatedTime.set(Calendar.DAY_OF_MONTH, day);

        int indx = text.indexOf(match);
        dateMatch.text = text.substring(indx, indx + match.length());
        dateMatch.startDate = truncatedTime;
        dateMatch.startIndex = indx;
        dateMatch.endIndex = indx + match.length();

        return dateMatch;
      } else {
        rexpr = Pattern.compile("\\d{1,2}" + "\\s?" + monthNumber, Pattern.CASE_INSENSITIVE);
        m = rexpr.matcher(text);
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();

          String match = m.group().trim();
          int day = parseFirstNumber(match.replace(monthNumber, ""));
          truncatedTime.set(Calendar.DAY_OF_MONTH, day);

          int indx = text.indexOf(match);
          dateMatch.text = text.substring(indx, indx + match.length());
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + match.length();

          return dateMatch;
        }
      }
    }

    return null;
  }

  private DateMatch parseKoreanMonthRange(String text) {
    // Korean range that starts with a full month name: a day, optional 일, a range word (-, ~, 부터
    // or 에서), an optional month, the end day, optional 일 and optional 까지. Matching is
    // case-sensitive and there is no whole-word test. The start rolls to next year when its month
    // is earlier than the current one; the end copies the start, takes any second month found, and
    // uses the second number as its day.
    String lowerText = text.toLowerCase();

    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);
        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);

        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        Pattern rexpr =
                Pattern.compile(
                        monthNumber
                                + "\\s?"
                                + "\\d{1,2}(일)?"
                                + "\\s?"
                                + "(-|~|부터|에서)"
                                + "\\s?"
                                + buildOptionalMonthAlternation()
                                + "\\s?"
                                + "\\d{1,2}(일)?(까지)?");
        Matcher m = rexpr.matcher(text);

        if (m.find()) {
          String match;
          int indx;
          int len;
          DateMatch dateMatch = new DateMatch();

          match = m.group().trim();

          indx = text.indexOf(match);
          len = match.length();
          int day1 = 0;
          MonthMatch monthMatch;

          match = match.replace(monthNumber, "");
          day1 = parseFirstNumber(match);
          String day1Str = Integer.toString(day1);
          // Cutting just past the start-day digits keeps the start day from being read again as
          // the end day.
          match = match.substring(match.indexOf(day1Str) + day1Str.length());
          monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), match);
          if (monthMatch.monthName != null) {
            match = match.replace(monthMatch.monthName, "");
          }

          int day2 = parseFirstNumber(match);
          truncatedTime.set(Calendar.DAY_OF_MONTH, day1);

          Calendar truncatedTime2 =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
          truncatedTime2.set(Calendar.MONTH, monthMatch.month);
          truncatedTime2.set(Calendar.DAY_OF_MONTH, day2);

          dateMatch.text = text.substring(indx, indx + len);
          dateMatch.startDate = truncatedTime;
          dateMatch.endDate = truncatedTime2;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + len;

          return dateMatch;
        }
      }
    }

    return null;
  }

  // day range without a month name, e.g. 3일부터 5일까지
  private DateMatch parseKoreanDayRange(String text) {
    // Korean range without a leading month, such as "3일부터 5일까지": both days fall in the current
    // month and year unless a month name appears before the end day, giving day 3 and day 5 for
    // that example.
    Pattern rexpr =
            Pattern.compile(
                    "\\s?\\d{1,2}(일)?\\s?(-|~|부터|에서)\\s?"
                            + buildOptionalMonthAlternation()
                            + "\\s?\\d{1,2}(일|일까지|$|\\s)");
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      DateMatch dateMatch = new DateMatch();
      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);

      String match = m.group().trim();
      int indx = text.indexOf(match);
      int len = match.length();
      int day1 = parseFirstNumber(match);
      String day1Str = Integer.toString(day1);
      String rest = match.substring(match.indexOf(day1Str) + day1Str.length());
      MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), rest);
      // When a month name precedes the end day it is removed before the day is read, so its digits
      // are not taken for the day.
      int day2 = parseFirstNumber(monthMatch.monthName != null ? rest.replace(monthMatch.monthName, "") : rest);
      truncatedTime.set(Calendar.DAY_OF_MONTH, day1);

      Calendar truncatedTime2 =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
      truncatedTime2.set(Calendar.MONTH, monthMatch.month);
      truncatedTime2.set(Calendar.DAY_OF_MONTH, day2);

      dateMatch.text = text.substring(indx, indx + len);
      dateMatch.startDate = truncatedTime;
      dateMatch.endDate = truncatedTime2;
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + len;

      return dateMatch;
    }

    return null;
  }

  // from december 22 to december 25
  private DateMatch parseFromMonthRange(String text) {
    // English range with month names, trying December down to January; the first whole-word month
    // that fits either form wins, and the start moves to next year when its month is earlier than
    // the current one. For "march 22 - april 2", april is seen first but cannot start the range in
    // either form; then march matches, the start is 22 March, and the end copies the start and
    // takes April 2 from the month and number after the range word.
    Pattern rexpr = null;
    String lowerText = text.toLowerCase();

    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);
        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);

        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());

        // february 22 - february 25
        rexpr =
                Pattern.compile(
                        "(from\\s)?"
                                + monthNumber
                                + "\\s?"
                                + "\\d{1,2}(st|nd|rd|th)?"
                                + "\\s?"
                                + "(-|~|to|through|until|till|thru)"
                                + "\\s?"
                                + buildOptionalMonthAlternation()
                                + "\\s?\\d{1,2}(st|nd|rd|th)?",
                        Pattern.CASE_INSENSITIVE);
        Matcher m = rexpr.matcher(text);

        if (m.find()) {
          String match;
          int indx;
          int len;
          DateMatch dateMatch = new DateMatch();

          match = m.group().trim();
          indx = text.indexOf(match);
          len = match.length();

          // Removing the month text leaves the start day as the first number; the substring after
          // its digits then holds the optional second month and the end day.
          match = match.replace(monthNumber, "");
          int firstMonthDay = parseFirstNumber(match);
          String dayStr = Integer.toString(firstMonthDay);
          match = match.substring(match.indexOf(dayStr) + dayStr.length());
          MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), match);
          if (monthMatch.monthName != null) {
            match = match.replace(monthMatch.monthName, "");
          }
          int secondMonthDay = parseFirstNumber(match);

          truncatedTime.set(Calendar.DAY_OF_MONTH, firstMonthDay);
          Calendar truncatedTime2 =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
          truncatedTime2.set(Calendar.MONTH, monthMatch.month);
          truncatedTime2.set(Calendar.DAY_OF_MONTH, secondMonthDay);

          dateMatch.text = text.substring(indx, indx + len);
          dateMatch.startDate = truncatedTime;
          dateMatch.endDate = truncatedTime2;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + len;

          return dateMatch;
        } else {
          // 12 - 25 february
          rexpr =
                  Pattern.compile(
                          "(from\\s)?"
                                  + "\\d{1,2}(st|nd|rd|th)?"
                                  + "\\s?"
                                  + "(-|~|to|through|until|till|thru)"
                                  + "\\s?\\s?"
                                  + "\\d{1,2}(st|nd|rd|th)?"
                                  + "\\s?"
                                  + monthNumber,
                          Pattern.CASE_INSENSITIVE);
          m = rexpr.matcher(text);
          if (m.find()) {
            String match;
            int indx;
            int len;
            DateMatch dateMatch = new DateMatch();

            match = m.group().trim();
            indx = text.indexOf(match);
            len = match.length();

            match = match.replace(monthNumber, "");
            int firstMonthDay = parseFirstNumber(match);
            String dayStr = Integer.toString(firstMonthDay);
            match = match.substring(match.indexOf(dayStr) + dayStr.length());
            MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), match);
            if (monthMatch.monthName != null) {
              match = match.replace(monthMatch.monthName, "");
            }
            int secondMonthDay = parseFirstNumber(match);

            truncatedTime.set(Calendar.DAY_OF_MONTH, firstMonthDay);
            Calendar truncatedTime2 =
                    Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
            truncatedTime2.set(Calendar.MONTH, monthMatch.month);
            truncatedTime2.set(Calendar.DAY_OF_MONTH, secondMonthDay);

            dateMatch.text = text.substring(indx, indx + len);
            dateMatch.startDate = truncatedTime;
            dateMatch.endDate = truncatedTime2;
            dateMatch.startIndex = indx;
            dateMatch.endIndex = indx + len;

            return dateMatch;
          }
        }
      }
    }

    return null;
  }

  private DateMatch parseSpanishMonthRange(String text) {
    // Spanish range with the start day before its month, as in "del 28 de mayo al 2 de junio",
    // trying December down to January with whole words. Here junio is seen first but cannot start
    // the range; then mayo matches, giving 28 May to 2 June with the end in the start's year. A
    // start month earlier than the current month moves to next year.
    String lowerText = text.toLowerCase();

    String monthNumber = null;
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);
        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);

        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
        }

        monthNumber = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        Pattern rexpr =
                Pattern.compile(
                        "(del|desde)?\\s?\\d{1,2}º?\\s?(de)?\\s?"
                                + monthNumber
                                + "\\s?(-|~|a|hasta|al)\\s?\\s?\\d{1,2}º?\\s?(de)?\\s?"
                                + buildOptionalMonthAlternation(),
                        Pattern.CASE_INSENSITIVE);
        Matcher m = rexpr.matcher(text);

        if (m.find()) {
          DateMatch dateMatch = new DateMatch();

          String match = m.group().trim();
          int indx = text.indexOf(match);
          int len = match.length();

          match = match.replace(monthNumber, "");
          int firstMonthDay = parseFirstNumber(match);
          String dayStr = Integer.toString(firstMonthDay);
          match = match.substring(match.indexOf(dayStr) + dayStr.length());
          MonthMatch monthMatch = parseMonthInText(truncatedTime.get(Calendar.MONTH), match);
          if (monthMatch.monthName != null) {
            match = match.replace(monthMatch.monthName, "");
          }
          int secondMonthDay = parseFirstNumber(match);

          truncatedTime.set(Calendar.DAY_OF_MONTH, firstMonthDay);
          Calendar truncatedTime2 =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime2.setTimeInMillis(truncatedTime.getTimeInMillis());
          truncatedTime2.set(Calendar.MONTH, monthMatch.month);
          truncatedTime2.set(Calendar.DAY_OF_MONTH, secondMonthDay);

          dateMatch.text = text.substring(indx, indx + len);
          dateMatch.startDate = truncatedTime;
          dateMatch.endDate = truncatedTime2;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + len;

          return dateMatch;
        }
      }
    }

    return null;
  }

  // 22nd march, march 22nd
  private DateMatch parseOrdinalDayMonth(String text) {
    // English single date with an optional ordinal suffix, day first and then month first. When
    // the month is earlier than the current one the date moves to next year, and if that year's
    // number appears after the date, the matched text is stretched through it so the year also
    // leaves the title. For "22nd march" the month text is removed and parseFirstNumber reads 22.
    String lowerText = text.toLowerCase();
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        int currMonth = truncatedTime.get(Calendar.MONTH);
        truncatedTime.set(Calendar.MONTH, monthNumbers[i]);

        // a month before the current one means next year; its number may follow the date
        int year;
        int yearIndx;
        if (truncatedTime.get(Calendar.MONTH) < currMonth) {
          truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
          year = truncatedTime.get(Calendar.YEAR);
          yearIndx = text.indexOf(String.valueOf(year));
        } else {
          year = -1;
          yearIndx = -1;
        }

        String monthName = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        Matcher m = Pattern.compile("\\d{1,2}(st|nd|rd|th)?\\s?" + monthName, Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();
          String match = m.group().trim();
          truncatedTime.set(Calendar.DAY_OF_MONTH, parseFirstNumber(match.replace(monthName, "")));
          int indx = text.indexOf(match);
          // yearIndx is only set for a rolled date, so a year written with a current or later
          // month stays in the title.
          if (yearIndx != -1 && yearIndx > indx) {
            dateMatch.text = text.substring(indx, String.valueOf(year).length() + yearIndx);
          } else {
            dateMatch.text = text.substring(indx, match.length() + indx);
          }
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          if (yearIndx != -1 && yearIndx > indx) {
            dateMatch.endIndex = yearIndx + String.valueOf(year).length();
          } else {
            dateMatch.endIndex = indx + match.length();
          }
          return dateMatch;
        }

        m = Pattern.compile(monthName + "\\s?\\d{1,2}(st|nd|rd|th)?", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();
          String match = m.group().trim();
          truncatedTime.set(Calendar.DAY_OF_MONTH, parseFirstNumber(match.replace(monthName, "")));
          int indx = text.indexOf(match);
          if (yearIndx != -1 && yearIndx > indx) {
            dateMatch.text = text.substring(indx, String.valueOf(year).length() + yearIndx);
          } else {
            dateMatch.text = text.substring(indx, match.length() + indx);
          }
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          if (yearIndx != -1 && yearIndx > indx) {
            dateMatch.endIndex = yearIndx + String.valueOf(year).length();
          } else {
            dateMatch.endIndex = indx + match.length();
          }
          return dateMatch;
        }
      }
    }

    return null;
  }

  // le 1er mai
  private DateMatch parseFrenchDayMonth(String text) {
    // French single date, "le 1er mai" or "mai 1", trying December down to January with whole-word
    // months. The date is built only once a pattern matches, in the current year, or in the next
    // one when the month is earlier than the current month.
    String lowerText = text.toLowerCase();
    for (int i = 11; i >= 0; i--) {
      int monthIndx = lowerText.indexOf(shortMonthNames[i]);
      if (monthIndx != -1 && isWholeWord(text, shortMonthNames[i])) {
        String monthName = text.substring(monthIndx, monthIndx + shortMonthNames[i].length());
        Matcher m =
                Pattern.compile("(le)?\\s?\\d{1,2}(er|ème)?\\s?(de)?\\s?" + monthName, Pattern.CASE_INSENSITIVE)
                        .matcher(text);
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();
          Calendar truncatedTime =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime.setTimeInMillis(System.currentTimeMillis());
          truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
          int currMonth = truncatedTime.get(Calendar.MONTH);
          truncatedTime.set(Calendar.MONTH, monthNumbers[i]);
          if (truncatedTime.get(Calendar.MONTH) < currMonth) {
            truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
          }

          String match = m.group().trim();
          truncatedTime.set(Calendar.DAY_OF_MONTH, parseFirstNumber(match.replace(monthName, "")));
          int indx = text.indexOf(match);
          dateMatch.text = text.substring(indx, match.length() + indx);
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + match.length();
          return dateMatch;
        }

        m = Pattern.compile(monthName + "\\s?\\d{1,2}(er|ème)?", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
          DateMatch dateMatch = new DateMatch();
          Calendar truncatedTime =
                  Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
          truncatedTime.setTimeInMillis(System.currentTimeMillis());
          truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
          int currMonth = truncatedTime.get(Calendar.MONTH);
          truncatedTime.set(Calendar.MONTH, monthNumbers[i]);
          if (truncatedTime.get(Calendar.MONTH) < currMonth) {
            truncatedTime.set(Calendar.YEAR, truncatedTime.get(Calendar.YEAR) + 1);
          }

          String match = m.group().trim();
          truncatedTime.set(Calendar.DAY_OF_MONTH, parseFirstNumber(match.replace(monthName, "")));
          int indx = text.indexOf(match);
          dateMatch.text = text.substring(indx, match.length() + indx);
          dateMatch.startDate = truncatedTime;
          dateMatch.startIndex = indx;
          dateMatch.endIndex = indx + match.length();
          return dateMatch;
        }
      }
    }

    return null;
  }

  // 4pm-10pm
  private TimeMatch parseTimeRange(String text, DateMatch dateMatch) {
    // Hours are 0-23, with optional ":" or "." minutes 00-59. A meridiem marker may follow either
    // time; an optional Korean or French hour suffix may follow the end time only.
    Pattern rexpr =
            Pattern.compile(
                    "([2][0-3]|[0-1][0-9]|[0-9])(:[0-5][0-9])?(\\.[0-5][0-9])?(pm|p.m.|am|a.m.|a|p)?(\\s)?[-~](\\s)?([2][0-3]|[0-1][0-9]|[0-9])(:[0-5][0-9])?(\\.[0-5][0-9])?[시분h]?(pm|p.m.|am|a.m.|a|p)?",
                    Pattern.CASE_INSENSITIVE);
    // Returns the first range outside the date span; the text is split at "~" if present,
    // otherwise at "-". A start with no marker is shifted only when that keeps it before the end:
    // "10-1pm" gives an end of 13, and since 10+12 = 22 is not below 13, the start stays 10:00.
    // "9am-5pm" keeps 9 because the start has its own am marker.
    Matcher m = rexpr.matcher(text);

    String match;
    int indx;
    for (int i = 0; m.find(i); i = match.length() + indx) {
      match = m.group().trim();
      indx = text.indexOf(match);
      if (isOutsideMatch(dateMatch, indx, match.length())) {
        String separator = "~";

        if (!match.contains("~")) {
          separator = "-";
        }

        String first = match.substring(0, match.indexOf(separator));
        // The second part keeps the separator; parseFirstNumber inside splitHourMinute skips over
        // it.
        String second = match.substring(match.indexOf(separator));
        int[] time1 = splitHourMinute(first);
        int[] time2 = splitHourMinute(second);
        // Each time's own pm marker moves it to the afternoon; a start without a marker takes the
        // end's pm where that keeps it before the end ("8-11pm" is 20:00 to 23:00).
        if (extractPmMarker(second) != null && time2[0] < 12) time2[0] += 12;
        if (extractPmMarker(first) != null && time1[0] < 12) time1[0] += 12;
        else if (extractAmMarker(first) == null && time2[0] >= 12 && time1[0] + 12 < time2[0]) time1[0] += 12;

        TimeMatch timeMatch = new TimeMatch();
        timeMatch.startIndex = indx;
        timeMatch.startHour = Integer.toString(time1[0]);
        timeMatch.startMinute = Integer.toString(time1[1]);
        timeMatch.endHour = Integer.toString(time2[0]);
        timeMatch.endMinute = Integer.toString(time2[1]);
        timeMatch.matchedTexts = new String[2];
        timeMatch.matchedTexts[0] = match;

        // A pm marker anywhere in the range sets isPm, so that parseEvent removes it from the title.
        String suffix = extractPmMarker(match);
        if (suffix != null) {
          timeMatch.isPm = true;
          timeMatch.pmMarker = suffix;
        } else {
          timeMatch.amMarker = extractAmMarker(match);
        }

        return timeMatch;
      }
    }

    return null;
  }

  private int[] splitHourMinute(String hourMinStr) {
    // Splits at ":", or else at ".", and reads each side with parseFirstNumber, so surrounding
    // letters and separators are ignored. "-11:30pm" gives [11, 30]; text without a separator
    // gives minute 0, and text without digits gives hour 0.
    int[] time = new int[] {0, 0};

    int separatorIndx = hourMinStr.indexOf(":");
    String hourStr;
    String minStr = null;
    if (separatorIndx != -1) {
      hourStr = hourMinStr.substring(0, separatorIndx);
      minStr = hourMinStr.substring(separatorIndx + 1);
    } else {
      separatorIndx = hourMinStr.indexOf(".");
      if (separatorIndx != -1) {
        hourStr = hourMinStr.substring(0, separatorIndx);
        minStr = hourMinStr.substring(separatorIndx + 1);
      } else {
        hourStr = hourMinStr;
      }
    }

    time[0] = parseFirstNumber(hourStr);
    if (minStr != null) {
      time[1] = parseFirstNumber(minStr);
    }

    return time;
  }

  // at 5, from 3:30pm
  private TimeMatch parseAtTimeEn(String text, DateMatch dateMatch) {
    // English times after @, at, from, to, till, until, through or thru; the first accepted match
    // sets the start and any later one the end. For "from 3:30pm to 5" the first gives 15:30
    // because of its pm marker, the second gives 5:00, and parseEvent then lifts the end to 17:00
    // because it is below the start hour.
    Pattern rexpr =
            Pattern.compile(
                    "(@|at|from|to|till|until|through|thru)(\\s)\\d{1,2}(\\s)?(:|\\.)?(\\d{1,2})?\\s?(pm|p.m.|am|a.m.|p|a)?",
                    Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String hour = "0";
    String min = "0";
    String match;
    for (int i = 0; m.find(i); i += match.length()) {
      match = m.group().trim();
      int indx = text.indexOf(match);
      if (isOutsideMatch(dateMatch, indx, match.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        if (match.contains(":")) {
          hour = extractDigits(match.substring(0, match.indexOf(":")));
          min = extractDigits(match.substring(match.indexOf(":")));
        } else if (match.contains(".")) {
          hour = extractDigits(match.substring(0, match.indexOf(".")));
          min = extractDigits(match.substring(match.indexOf(".")));
        } else {
          String digits = extractDigitsHour(match);
          if (digits.length() > 2) {
            hour = digits.substring(0, digits.length() - 2);
            min = digits.substring(digits.length() - 2);
          } else if (digits.length() <= 2) {
            hour = digits.substring(0, digits.length());
          }
        }

        hour = Integer.toString(parseFirstNumber(hour));
        min = Integer.toString(parseFirstNumber(min));

        if (hasAmPm(match) && Integer.parseInt(hour) < 12) {
          hour = Integer.toString(Integer.parseInt(hour) + 12);
        }
        if (timeMatch.startHour == null) {
          timeMatch.startHour = hour.trim();
          timeMatch.startMinute = min;
          timeMatch.startIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = match;
        } else {
          timeMatch.endHour = hour.trim();
          timeMatch.endMinute = min;
          timeMatch.endIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[1] = match;
        }
      }
    }

    return timeMatch;
  }

  // 5 heures 30
  private TimeMatch parseFrenchHeureTimes(String text, DateMatch dateMatch) {
    // French times written with "heure(s)": the hour is the number before the word and the minute
    // the number after it, so "5 heures 30" gives 5:30 and "à 9 heures" gives 9:00. The first
    // accepted match is the start and any later one the end.
    Pattern rexpr =
            Pattern.compile(
                    "(à|de)?\\s?\\d{1,2}(\\s)?(heure)(s)?(\\s)?(\\d{1,2})?", Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String hours;
    for (int i = 0; m.find(i); i += hours.length()) {
      hours = m.group().trim();
      int indx = text.indexOf(hours);
      if (isOutsideMatch(dateMatch, indx, hours.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        String hour = hours.substring(0, hours.indexOf("heure"));
        String min = hours.substring(hours.indexOf("heure"));

        hour = Integer.toString(parseFirstNumber(hour));
        min = Integer.toString(parseFirstNumber(min));

        if (hasAmPm(hours) && (Integer.parseInt(hour) < 12)) {
          hour = Integer.toString(Integer.parseInt(hour) + 12);
        }

        if (timeMatch.startHour == null) {
          timeMatch.startHour = hour.trim();
          timeMatch.startMinute = min;
          timeMatch.startIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = hours;
        } else {
          timeMatch.endHour = hour.trim();
          timeMatch.endMinute = min;
          timeMatch.endIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[1] = hours;
        }
      }
    }

    return timeMatch;
  }

  private RecurrenceMatch parseRecurrence(Context context, String text) {
    // The first result wins, in this order: the plain frequency words, then the interval phrases
    // in their plural form, then in their singular form, and last a weekday list after the
    // interval prefix. Each pass goes daily, weekly, monthly, yearly.
    RecurrenceMatch dateMatch;

    dateMatch = parseRecurrenceKeyword(context, "DAILY", text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceKeyword(context, "WEEKLY", text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceKeyword(context, "MONTHLY", text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceKeyword(context, "YEARLY", text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "DAILY", true, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "WEEKLY", true, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "MONTHLY", true, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "YEARLY", true, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "DAILY", false, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "WEEKLY", false, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "MONTHLY", false, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceByPattern(context, "YEARLY", false, text);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseRecurrenceInterval(context, text);
    if (dateMatch != null) return dateMatch;

    return null;
  }

  // 15h, 15h30
  private TimeMatch parseFrenchHTimes(String text, DateMatch dateMatch) {
    // French compact times: "15h30" gives 15:30, and "de 9h à 11h" gives a 9:00 start and an 11:00
    // end, the first accepted match being the start. The hour is read before the first "h" and the
    // minute after it.
    Pattern rexpr =
            Pattern.compile("(à|de)?\\s?\\d{1,2}(\\s)?h(\\s)?(\\d{1,2})?", Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String hours;
    for (int i = 0; m.find(i); i += hours.length()) {
      hours = m.group().trim();
      int indx = text.indexOf(hours);
      if (isOutsideMatch(dateMatch, indx, hours.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        String hour = hours.substring(0, hours.indexOf("h"));
        String min = hours.substring(hours.indexOf("h"));

        hour = Integer.toString(parseFirstNumber(hour));
        min = Integer.toString(parseFirstNumber(min));

        if (hasAmPm(hours) && (Integer.parseInt(hour) < 12)) {
          hour = Integer.toString(Integer.parseInt(hour) + 12);
        }

        if (timeMatch.startHour == null) {
          timeMatch.startHour = hour.trim();
          timeMatch.startMinute = min;
          timeMatch.startIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = hours;
        } else {
          timeMatch.endHour = hour.trim();
          timeMatch.endMinute = min;
          timeMatch.endIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[1] = hours;
        }
      }
    }

    return timeMatch;
  }

  private TimeMatch parseFrenchColonTimes(String text, DateMatch dateMatch) {
    // Times of at least two digits, with ":" or "." or run together, and an optional meridiem
    // marker. A run such as "1430" splits as 14:30 and "930" as 9:30, because with more than two
    // digits the last two are the minutes.
    Pattern rexpr =
            Pattern.compile(
                    "(à|de)?\\s?\\d{1,2}(:|\\.)?\\d{1,2}\\s?(pm|p.m.|am|a.m.|a|p)?",
                    Pattern.CASE_INSENSITIVE);

    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    int hourInt = 0;
    int minInt = 0;
    String match;
    for (int i = 0; m.find(i); i += match.length()) {
      match = m.group().trim();
      int indx = text.indexOf(match);
      if (isOutsideMatch(dateMatch, indx, match.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        if (match.contains(":")) {
          hourInt = parseFirstNumber(match.substring(0, match.indexOf(":")));
          minInt = parseFirstNumber(match.substring(match.indexOf(":")));
        } else if (match.contains(".")) {
          hourInt = parseFirstNumber(match.substring(0, match.indexOf(".")));
          minInt = parseFirstNumber(match.substring(match.indexOf(".")));
        } else {
          String digits = extractDigits(match);
          if (digits.length() > 2) {
            String hourDigits = digits.substring(0, digits.length() - 2);
            String minDigits = digits.substring(digits.length() - 2);
            hourInt = parseFirstNumber(hourDigits);
            minInt = parseFirstNumber(minDigits);
          } else if (digits.length() <= 2) {
            hourInt = parseFirstNumber(digits.substring(0, digits.length()));
          }
        }

        // A pm marker shifts the hour here.
        if (extractPmMarker(match) != null) {
          if (hourInt < 12) hourInt += 12;
          // isPm is set without a pmMarker, so parseEvent neither shifts the hour again nor strips
          // a separate marker; the marker is already part of the matched text.
          timeMatch.isPm = true;
        }

        String hour = Integer.toString(hourInt);
        String min = Integer.toString(minInt);

        if (timeMatch.startHour == null) {
          timeMatch.startHour = hour;
          timeMatch.startMinute = min;
          timeMatch.startIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = match;
        } else {
          timeMatch.endHour = hour.trim();
          timeMatch.endMinute = min.trim();
          timeMatch.endIndex = indx;
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[1] = match;
        }
      }
    }

    return timeMatch;
  }

  // 12:30
  private TimeMatch parseBareTime(String text, DateMatch dateMatch) {
    // A single time bounded by whitespace or the text edges, accepted only outside the date span
    // and when hasTimeContext approves it. The first such time is returned, shifted to the
    // afternoon when it carries a pm marker; "12:30" gives 12:30, while a bare "3" in English
    // needs a word such as "at" before it.
    Pattern p =
            Pattern.compile(
                    "(^|\\s)([2][0-3]|[0-1][0-9]|[0-9])(:[0-5][0-9])?(\\.[0-5][0-9])?\\s?(pm|p.m.|am|a.m.|a|p)?($|\\s)",
                    Pattern.CASE_INSENSITIVE);

    Matcher m = p.matcher(text);

    String match;
    int indx;
    for (int i = 0; m.find(i); i = indx + match.length()) {
      match = m.group().trim();
      indx = text.indexOf(match, i);
      if (isOutsideMatch(dateMatch, indx, match.length()) && hasTimeContext(text, match)) {
        TimeMatch timeMatch = new TimeMatch();

        int[] time = splitHourMinute(match);
        timeMatch.startHour = Integer.toString(time[0]);
        timeMatch.startMinute = Integer.toString(time[1]);
        timeMatch.matchedTexts = new String[2];

        // The pmMarker is stored so parseEvent removes it from the title; otherwise any am marker
        // is stored for the same purpose.
        String pmMarker = extractPmMarker(match);
        if (pmMarker != null) {
          if (time[0] < 12) {
            time[0] += 12;
            timeMatch.startHour = Integer.toString(time[0]);
          }
          timeMatch.isPm = true;
          timeMatch.pmMarker = pmMarker;
        } else {
          timeMatch.amMarker = extractAmMarker(match);
        }

        timeMatch.matchedTexts[0] = match;
        timeMatch.startIndex = indx;

        return timeMatch;
      }
    }

    return null;
  }

  private TimeMatch parseChineseHourMinute(String text, DateMatch dateMatch) {
    // Hour phrases with 時 and optional minutes before 分, handled like parseKoreanTime: the first
    // accepted match is the start and a later one the end. An end hour below the start hour gets
    // 12 added, so "9時" followed by "3時" gives 9:00 to 15:00, and matchedTexts[0] is widened to
    // the whole span.
    Pattern p = Pattern.compile("\\d{1,2}(\\s)?時(\\s)?(\\d{1,2})?(\\s)?(分)?");

    Matcher m = p.matcher(text);

    TimeMatch timeMatch = null;
    String match;
    int indx;
    for (int i = 0; m.find(i); i = indx + match.length()) {
      match = m.group().trim();
      if (i == 0) {
        indx = text.indexOf(match);
        if (isOutsideMatch(dateMatch, indx, match.length())) {
          if (timeMatch == null) {
            timeMatch = new TimeMatch();
          }
          timeMatch.startHour =
                  match.substring(0, match.indexOf("時")).trim();
          timeMatch.startMinute =
                  match.substring(match.indexOf("時") + 1, match.length());
          timeMatch.startMinute =
                  timeMatch.startMinute.replaceAll(" ", "");
          if (timeMatch.startMinute.endsWith("分")) {
            timeMatch.startMinute =
                    timeMatch.startMinute.substring(0, timeMatch.startMinute.length() - 1);
            timeMatch.startMinute =
                    timeMatch.startMinute.trim();
          }
          timeMatch.startIndex = text.indexOf(match);
          if (timeMatch.matchedTexts == null) {
            timeMatch.matchedTexts = new String[2];
          }
          timeMatch.matchedTexts[0] = match;
        }
      } else {
        indx = text.indexOf(match, i);
        if (isOutsideMatch(dateMatch, indx, match.length())) {
          if (timeMatch == null) {
            timeMatch = new TimeMatch();
          }

          if (timeMatch.startHour == null) {
            timeMatch.startHour =
                    match.substring(0, match.indexOf("時")).trim();

            timeMatch.startMinute =
                    match.substring(match.indexOf("時") + 1, match.length());
            if (timeMatch.startMinute.endsWith("分")) {
              timeMatch.startMinute =
                      timeMatch.startMinute.substring(0, timeMatch.startMinute.length() - 1);
              timeMatch.startMinute =
                      timeMatch.startMinute.trim();
            }
            timeMatch.startIndex = text.indexOf(match);
            if (timeMatch.matchedTexts == null) {
              timeMatch.matchedTexts = new String[2];
            }
            timeMatch.matchedTexts[0] = match;
          } else {
            int hrInt = parseFirstNumber(match.substring(0, match.indexOf("時")).trim());
            if (hrInt < Integer.parseInt(timeMatch.startHour)) {
              hrInt += 12;
            }
            timeMatch.endHour = Integer.toString(hrInt);
            timeMatch.endMinute = match.substring(match.indexOf("時") + 1, match.length());
            timeMatch.endMinute = Integer.toString(parseFirstNumber(timeMatch.endMinute));
            timeMatch.endIndex = text.indexOf(match);
            timeMatch.matchedTexts[0] = text.substring(timeMatch.startIndex, timeMatch.endIndex + match.length());
          }
        }
      }
    }
    return timeMatch;
  }

  // 从3到5的
  private TimeMatch parseChineseFromTo(String text, DateMatch dateMatch) {
    // Chinese range of the form 从…到…的 with optional minutes. "从3:30到5的" gives a start of 3:30 and
    // an end of 5:00; the whole phrase is stored for removal from the title, and the end hour
    // digits as the second text.
    Pattern rexpr =
        Pattern.compile("从\\d{1,2}(:\\d{1,2})?到\\d{1,2}(:\\d{1,2})?的");
    Matcher m = rexpr.matcher(text);

    TimeMatch timeMatch = null;
    String timeStr;
    int indx;
    for (int i = 0; m.find(i); i = timeStr.length() + indx) {
      timeStr = m.group().trim();
      indx = text.indexOf(timeStr);
      if (isOutsideMatch(dateMatch, indx, timeStr.length())) {
        if (timeMatch == null) {
          timeMatch = new TimeMatch();
        }

        String hour = timeStr.substring(0, timeStr.indexOf("到"));
        String hour2 = timeStr.substring(0, timeStr.indexOf("到"));
        if (hour.contains(":")) {
          hour2 = hour.substring(0, hour2.indexOf(":"));
          timeMatch.startMinute = extractDigitsHour(hour.substring(hour.indexOf(":") + 1));
        } else {
          timeMatch.startMinute = "0";
        }

        timeMatch.startHour = extractDigitsHour(hour2).trim();
        timeMatch.startMinute =
                timeMatch.startMinute.replaceAll(" ", "");
        timeMatch.startIndex = text.indexOf(timeStr);
        if (timeMatch.matchedTexts == null) {
          timeMatch.matchedTexts = new String[2];
        }
        timeMatch.matchedTexts[0] = timeStr;

        int endStart = timeStr.indexOf("到") + 1;
        String hour3 = timeStr.substring(endStart);
        String hour4 = timeStr.substring(endStart);
        if (hour3.contains(":")) {
          hour4 = hour3.substring(0, hour4.indexOf(":"));
          timeMatch.endMinute = extractDigitsHour(hour3.substring(hour3.indexOf(":") + 1));
        } else {
          timeMatch.endMinute = "0";
        }

        String hour5 = extractDigitsHour(hour4);

        timeMatch.endHour = hour5.trim();
        timeMatch.endMinute =
                timeMatch.endMinute.replaceAll(" ", "");
        timeMatch.endIndex = endStart;
        timeMatch.matchedTexts[1] = hour5;
      }
    }

    return timeMatch;
  }

  // 3点
  private TimeMatch parseChineseHourOnly(String text, DateMatch dateMatch) {
    // Chinese hour with 点; the first one outside the date span gives that hour with minute 0.
    Pattern rexpr = Pattern.compile("\\d{1,2}点");
    Matcher m = rexpr.matcher(text);

    String hours;
    int indx;
    for (int i = 0; m.find(i); i = hours.length() + indx) {
      hours = m.group().trim();
      indx = text.indexOf(hours);
      if (isOutsideMatch(dateMatch, indx, hours.length())) {
        TimeMatch timeMatch = new TimeMatch();

        String hour2 = extractDigitsHour(hours);
        timeMatch.startMinute = "0";
        timeMatch.startHour = hour2.trim();
        timeMatch.startIndex = text.indexOf(hours);
        if (timeMatch.matchedTexts == null) {
          timeMatch.matchedTexts = new String[2];
        }
        timeMatch.matchedTexts[0] = hours;

        return timeMatch;
      }
    }

    return null;
  }

  public RecurrenceMatch parseRecurrenceKeyword(
      Context context, String freqString, String text) {
    Pattern rexpr = null;
    String freqText = null;

    if (freqString.equals("DAILY")) {
      freqText = context.getResources().getString(R.string.daily);
    } else if (freqString.equals("WEEKLY")) {
      freqText = context.getResources().getString(R.string.weekly_plain);
    } else if (freqString.equals("MONTHLY")) {
      freqText = context.getResources().getString(R.string.monthly);
    } else if (freqString.equals("YEARLY")) {
      freqText = context.getResources().getString(R.string.yearly_plain);
    }

    rexpr = Pattern.compile(freqText, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String match = m.group();
      int indx;
      RecurrenceMatch dateMatch = new RecurrenceMatch();
      dateMatch.text = match;
      indx = text.indexOf(match);
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + match.length();

      StringBuilder sb = new StringBuilder();
      EventRecurrence rRule = new EventRecurrence();
      rRule.interval = "1";
      rRule.freq = freqString;
      RecurrenceUtils.appendPart(sb, "FREQ", freqString);
      RecurrenceUtils.appendPart(sb, "INTERVAL", rRule.interval);

      // Weekly: the word before %1$s in the on_ordinal_day text is an optional joiner, and the
      // listed weekdays become a comma list of day codes in BYDAY.
      if (freqString.equals("WEEKLY")) {
        String ordinalText = context.getResources().getString(R.string.on_ordinal_day);
        rexpr =
                Pattern.compile(
                        freqText
                                + "\\s?"
                                + "("
                                + ordinalText.substring(0, ordinalText.indexOf("%1$s")).trim()
                                + ")?"
                                + "\\s?"
                                + buildRecurrenceDaysPattern(),
                        Pattern.CASE_INSENSITIVE);
        m = rexpr.matcher(text);
        if (m.find()) {
          String weekMatch = m.group();
          String byDay = buildByDayValue(weekMatch);
          dateMatch.text = weekMatch;

          if (byDay != null) RecurrenceUtils.appendPart(sb, "BYDAY", byDay);
        }
      } else if (freqString.equals("MONTHLY")) {
        String onDayText = context.getResources().getString(R.string.on_day);
        rexpr =
                Pattern.compile(
                        freqText
                                + "\\s?"
                                + "\\d{0,2}"
                                + buildWordPattern(onDayText.replace("%1$s", "").trim())
                                + "\\s?"
                                + "\\d{0,2}",
                        Pattern.CASE_INSENSITIVE);

        m = rexpr.matcher(text);
        if (m.find()) {
          String monthMatch = m.group();
          // Removing the keyword leaves the day phrase, whose first number becomes BYMONTHDAY; 0,
          // meaning no digits, adds nothing. The leftover phrase is also queued in removedTexts so
          // parseEvent cuts it from the title.
          String byMonthDay = monthMatch.replace(match, "").trim();
          int firstNumber = parseFirstNumber(byMonthDay);
          if (firstNumber != 0) {
            RecurrenceUtils.appendPart(sb, "BYMONTHDAY", Integer.toString(firstNumber));
          }
          dateMatch.text = monthMatch;
          dateMatch.endIndex = dateMatch.startIndex + monthMatch.length();
          if (dateMatch.removedTexts == null) {
            dateMatch.removedTexts = new ArrayList<String>();
          }
          dateMatch.removedTexts.add(byMonthDay);
        } else {
          // Without a day number, an ordinal label followed by a weekday name, such as the second
          // label with Tuesday, gives BYDAY as the ordinal index 2 followed by that day's code.
          String ordinalText = context.getResources().getString(R.string.on_ordinal_day);
          rexpr =
                  Pattern.compile(
                          freqText
                                  + "\\s?"
                                  + ordinalText.substring(0, ordinalText.indexOf("%1$s")).trim()
                                  + "\\s?"
                                  + ".?"
                                  + buildOrdinalAlternation(context)
                                  + "\\s?"
                                  + buildDayAlternation(),
                          Pattern.CASE_INSENSITIVE);

          m = rexpr.matcher(text);
          if (m.find()) {
            String ordinalMatch = m.group();
            int ordinalIndex = findOrdinalIndex(ordinalMatch);
            String byDay = findWeekdayCode(ordinalMatch);
            dateMatch.text = ordinalMatch;
            dateMatch.endIndex = dateMatch.startIndex + ordinalMatch.length();
            if (dateMatch.removedTexts == null) {
              dateMatch.removedTexts = new ArrayList<String>();
            }
            dateMatch.removedTexts.add(ordinalMatch);

            // Both parts are needed; a missing ordinal or weekday leaves BYDAY out while the text
            // is still removed.
            if (ordinalIndex != 0 && byDay != null) {
              RecurrenceUtils.appendPart(sb, "BYDAY",
                  Integer.toString(ordinalIndex) + byDay);
            }
          }
        }
      }
      dateMatch.rrule = sb.toString();
      return dateMatch;
    } else {
      return null;
    }
  }

  public RecurrenceMatch parseRecurrenceByPattern(
      Context context, String freqString, boolean hasNumber, String text) {
    Pattern rexpr = null;
    RecurrenceMatch dateMatch = null;
    String freqText = null;
    int number = hasNumber ? 2 : 1;

    if (freqString.equals("DAILY")) {
      freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_daily, number);
    } else if (freqString.equals("WEEKLY")) {
      freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_weekly, number);
    } else if (freqString.equals("MONTHLY")) {
      freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_monthly, number);
    } else if (freqString.equals("YEARLY")) {
      freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_yearly, number);
    }

    String freqPattern =
            "(^|\\s)"
                    + buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim())
                    + "\\s?"
                    + "(\\d{1,2})?"
                    + "\\s?"
                    + buildWordPattern(
                            freqText.substring(freqText.indexOf("%d") + 2).trim());
    rexpr = Pattern.compile(freqPattern, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String match = m.group();
      int indx = 0;

      dateMatch = new RecurrenceMatch();

      dateMatch.text = match;
      indx = text.indexOf(match);
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + match.length();

      StringBuilder sb = new StringBuilder();
      EventRecurrence rRule = new EventRecurrence();
      int frequency = parseFirstNumber(match);
      rRule.interval = Integer.toString(frequency != 0 ? frequency : 1);
      rRule.freq = freqString;
      RecurrenceUtils.appendPart(sb, "FREQ", freqString);
      RecurrenceUtils.appendPart(sb, "INTERVAL", rRule.interval);
      // The matched phrase is queued in removedTexts as well as held in text, so it is still
      // removed after a later branch widens text.
      if (dateMatch.removedTexts == null) {
        dateMatch.removedTexts = new ArrayList<String>();
      }
      dateMatch.removedTexts.add(match);

      if (freqString.equals("WEEKLY")) {
        String ordinalText = context.getResources().getString(R.string.on_ordinal_day);
        rexpr =
                Pattern.compile(
                        freqPattern
                                + "\\s?"
                                + "("
                                + ordinalText.substring(0, ordinalText.indexOf("%1$s")).trim()
                                + ")?"
                                + "\\s?"
                                + buildRecurrenceDaysPattern(),
                        Pattern.CASE_INSENSITIVE);

        m = rexpr.matcher(text);
        if (m.find()) {
          String weekMatch = m.group();
          String byDay = buildByDayValue(weekMatch);
          dateMatch.text = weekMatch;

          if (byDay != null) RecurrenceUtils.appendPart(sb, "BYDAY", byDay);
        }
      } else if (freqString.equals("MONTHLY")) {
        String onDayText = context.getResources().getString(R.string.on_day);
        rexpr =
                Pattern.compile(
                        freqPattern
                                + "\\s?"
                                + "\\d{0,2}"
                                + buildWordPattern(onDayText.replace("%1$s", "").trim())
                                + "\\s?"
                                + "\\d{0,2}",
                        Pattern.CASE_INSENSITIVE);

        m = rexpr.matcher(text);
        if (m.find()) {
          String monthMatch = m.group();
          String byMonthDay = monthMatch.replace(match, "").trim();
          int firstNumber = parseFirstNumber(byMonthDay);
          if (firstNumber != 0) {
            RecurrenceUtils.appendPart(sb, "BYMONTHDAY", Integer.toString(firstNumber));
          }
          dateMatch.text = monthMatch;
          dateMatch.endIndex = dateMatch.startIndex + monthMatch.length();
          if (dateMatch.removedTexts == null) {
            dateMatch.removedTexts = new ArrayList<String>();
          }
          dateMatch.removedTexts.add(byMonthDay);
        } else {
          String ordinalText = context.getResources().getString(R.string.on_ordinal_day);
          rexpr =
                  Pattern.compile(
                          freqPattern
                                  + "\\s?"
                                  + ordinalText.substring(0, ordinalText.indexOf("%1$s")).trim()
                                  + "\\s?"
                                  + ".?"
                                  + buildOrdinalAlternation(context)
                                  + "\\s?"
                                  + buildDayAlternation(),
                          Pattern.CASE_INSENSITIVE);

          m = rexpr.matcher(text);
          if (m.find()) {
            String ordinalMatch = m.group();
            int ordinalIndex = findOrdinalIndex(ordinalMatch);
            String byDay = findWeekdayCode(ordinalMatch);
            dateMatch.text = ordinalMatch;
            dateMatch.endIndex = dateMatch.startIndex + ordinalMatch.length();
            if (dateMatch.removedTexts == null) {
              dateMatch.removedTexts = new ArrayList<String>();
            }
            dateMatch.removedTexts.add(ordinalMatch);

            if (ordinalIndex != 0 && byDay != null) {
              RecurrenceUtils.appendPart(sb, "BYDAY",
                  Integer.toString(ordinalIndex) + byDay);
            }
          }
        }
      }
      dateMatch.rrule = sb.toString();
    }

    return dateMatch;
  }

  public RecurrenceMatch parseRecurrenceInterval(Context context, String text) {
    // The prefix of the singular daily interval text, followed by a list of weekday names, makes a
    // weekly rule with INTERVAL 1 and a BYDAY list of the named days in week order.
    Pattern rexpr = null;
    String freqText = null;

    freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_daily, 1);
    freqText =
            "(^|\\s)"
                    + buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim())
                    + "\\s?"
                    + buildRecurrenceDaysPattern();
    rexpr = Pattern.compile(freqText, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String byDay;
      String match = m.group();
      int indx;

      RecurrenceMatch dateMatch = new RecurrenceMatch();

      dateMatch.text = match;
      indx = text.indexOf(match);
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + match.length();

      StringBuilder sb = new StringBuilder();
      EventRecurrence rRule = new EventRecurrence();
      rRule.interval = "1";
      rRule.freq = "WEEKLY";
      RecurrenceUtils.appendPart(sb, "FREQ", "WEEKLY");
      RecurrenceUtils.appendPart(sb, "INTERVAL", rRule.interval);
      if (dateMatch.removedTexts == null) {
        dateMatch.removedTexts = new ArrayList<String>();
      }
      dateMatch.removedTexts.add(match);

      byDay = buildByDayValue(match);
      if (byDay != null) RecurrenceUtils.appendPart(sb, "BYDAY", byDay);

      dateMatch.rrule = sb.toString();

      return dateMatch;
    }

    return null;
  }

  /**
   * Applies the default availability and privacy preferences, saves through EventClipboard, then shows
   * a toast with the title and timing.
   */
  private CalendarEvent saveEventQuickly(Context context, CalendarEvent cEvent, int uuid) {
    // Preferences without these keys give 0 for both values.
    SharedPreferences prefs = CalendarUtils.getSharedPreferences(context);
    int availability =
            CalendarUtils.getIntPreference(prefs, "preferences_default_availability", 0);
    int visibility =
            CalendarUtils.getIntPreference(prefs, "preferences_default_privacy", 0);

    cEvent.availability = availability;
    cEvent.accessLevel = visibility;
    // Privacy values above 0 are stored one higher, so preference 1 becomes access level 2, while
    // 0 is kept.
    if (visibility > 0) cEvent.accessLevel = visibility + 1;

    ContentValues values = CalendarCursorMapper.toContentValues(cEvent);
    EventClipboard.getInstance(context).insertEvent(values);

    StringBuilder sb = new StringBuilder();
    sb.append(context.getResources().getString(R.string.creating_event));
    sb.append(" ");

    sb.append("(");
    sb.append(context.getResources().getString(R.string.hint_what));
    sb.append(": ");
    sb.append(cEvent.getTitle());
    sb.append(", ");

    int infoFlags;
    // All-day events are formatted in UTC; recurring events show only the time, followed by the
    // repeat rule text.
    if (cEvent.isAllday()) {
      if (cEvent.getRecurrence() == null)
        infoFlags =
                DateUtils.FORMAT_UTC
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY;
      else infoFlags = DateUtils.FORMAT_UTC;
    } else {
      if (cEvent.getRecurrence() == null)
        infoFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
      else infoFlags = DateUtils.FORMAT_SHOW_TIME;

      // The 24-hour setting selects 24-hour display, otherwise 12-hour.
      if (AppUtils.is24HourFormat(context)) infoFlags |= DateUtils.FORMAT_24HOUR;
      else infoFlags |= DateUtils.FORMAT_12HOUR;
    }

    if (cEvent.getRecurrence() != null) {
      if (!cEvent.isAllday()) {
        sb.append(CalendarUtils.formatDateRange(context, cEvent.getBegin(), cEvent.getEnd(), infoFlags));
        sb.append(", ");
      }

      // A rule string that RecurrenceUtils cannot parse falls back to an empty EventRecurrence, so
      // the formatter still receives a start time.
      EventRecurrence eventRecurrence = RecurrenceUtils.parse(cEvent.getRecurrence());
      if (eventRecurrence == null) {
        eventRecurrence = new EventRecurrence();
      }
      eventRecurrence.setStartTime(cEvent.getBegin());

      sb.append(RecurrenceFormatter.formatRepeatRule(context, new StringBuilder(), eventRecurrence, cEvent.getTimezone()));
    } else {
      // All-day bounds go through Julian day numbers in the event's zone and come back as UTC
      // calendars, and one second is taken off the end so the formatted range stops before the end
      // instant.
      if (cEvent.isAllday()) {
        Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone(cEvent.getTimezone()));

        startTime.setTimeInMillis(cEvent.getBegin());
        int firstJulianDay = JulianDayUtils.getDayNumber(startTime);
        startTime.setTimeInMillis(cEvent.getEnd());
        int lastJulianDay = JulianDayUtils.getDayNumber(startTime);

        Calendar rangeStart = JulianDayUtils.toCalendar(firstJulianDay, "UTC");
        Calendar rangeEnd = JulianDayUtils.toCalendar(lastJulianDay, "UTC");

        sb.append(
                CalendarUtils.formatDateRange(
                        context, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis() - 1000L, infoFlags));
      } else {
        sb.append(CalendarUtils.formatDateRange(context, cEvent.getBegin(), cEvent.getEnd(), infoFlags));
      }
    }

    Toast.makeText(context, sb.append(")").toString(), Toast.LENGTH_LONG).show();

    // Only a CalendarPlusActivity context is told about the new event.
    if (context instanceof CalendarPlusActivity) {
      ((CalendarPlusActivity) context).onEventCreated();
    }

    return cEvent;
  }

  private void loadAmPmLabels() {
    // Runs on first use and again after a locale change.
    if (pmLabel == null || localeChanged) {
      amLabel = DateUtils.getAMPMString(Calendar.AM).toLowerCase();
      pmLabel = DateUtils.getAMPMString(Calendar.PM).toLowerCase();
    }
  }

  private void loadTimeNumbers() {
    // Not part of loadAll; replaceTimeNumbers calls it before each use.
    if (timeNumbers == null || localeChanged) {
      timeNumbers = context.getResources().getStringArray(R.array.time_numbers);
      timeValues = context.getResources().getStringArray(R.array.time_values);
    }
  }

  private void loadDayNames() {
    // The arrays are allocated once and refilled in place. longDayNames is created only when the
    // short form differs, and hasLongDayNames tells readers whether its contents belong to the
    // current locale.
    if (shortDayNames == null || localeChanged) {
      hasLongDayNames = hasDistinctDayNames();
      boolean distinct = hasLongDayNames;

      if (shortDayNames == null) {
        shortDayNames = new String[7];
        mediumDayNames = new String[7];
        dayNumbers = new Integer[7];
      }

      if (distinct) {
        longDayNames = new String[7];
      }

      for (int i = 0; i < 7; i++) {
        dayNumbers[i] = i;
        // DateUtils counts days from Calendar.SUNDAY, which is 1, hence i + 1 for Sunday at index
        // 0.
        shortDayNames[i] = DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_LONG).toLowerCase();
        mediumDayNames[i] = DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_MEDIUM).toLowerCase();

        if (hasLongDayNames && longDayNames != null)
          longDayNames[i] = DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_SHORT).toLowerCase();
      }
    }
  }

  private void loadMonthNames() {
    // Same scheme as loadDayNames; DateUtils months start at 0 like Calendar.MONTH, so no offset
    // is needed.
    if (shortMonthNames == null || localeChanged) {
      hasLongMonthNames = hasDistinctMonthNames();
      boolean distinct = hasLongMonthNames;

      if (shortMonthNames == null) {
        shortMonthNames = new String[12];
        mediumMonthNames = new String[12];
        monthNumbers = new Integer[12];
      }

      if (distinct) {
        longMonthNames = new String[12];
      }

      for (int i = 0; i < 12; i++) {
        monthNumbers[i] = i;
        shortMonthNames[i] = DateUtils.getMonthString(i, DateUtils.LENGTH_LONG).toLowerCase();
        mediumMonthNames[i] = DateUtils.getMonthString(i, DateUtils.LENGTH_MEDIUM).toLowerCase();

        if (hasLongMonthNames) {
          longMonthNames[i] = DateUtils.getMonthString(i, DateUtils.LENGTH_SHORT).toLowerCase();
        }
      }
    }
  }

  private void loadBirthdayKeywords() {
    // Reloaded on a locale change because parseYearlyRecurrence matches these words directly.
    if (birthdayKeywords == null || localeChanged) {
      birthdayKeywords = context.getResources().getStringArray(R.array.birthdays);
    }
  }

  private void loadAll() {
    // parseEvent calls this before any matcher runs, since the matchers read all four tables.
    loadAmPmLabels();
    loadDayNames();
    loadMonthNames();
    loadBirthdayKeywords();
  }

  private TimeMatch parseTimeSimple24(String text, DateMatch dateMatch) {
    // Like parseBareTime, but without the leading boundary and without storing an am marker;
    // Chinese and Japanese use it after their own forms fail.
    Pattern rexpr =
            Pattern.compile(
                    "([2][0-3]|[0-1][0-9]|[0-9])(:[0-5][0-9])?(\\.[0-5][0-9])?\\s?(pm|p.m.|am|a.m.|a|p)?($|\\s)",
                    Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    String timeStr;
    int indx;
    for (int i = 0; m.find(i); i = indx + timeStr.length()) {
      timeStr = m.group().trim();
      indx = text.indexOf(timeStr, i);
      if (isOutsideMatch(dateMatch, indx, timeStr.length()) && hasTimeContext(text, timeStr)) {
        TimeMatch timeMatch = new TimeMatch();

        int[] time = splitHourMinute(timeStr);
        timeMatch.startHour = Integer.toString(time[0]);
        timeMatch.startMinute = Integer.toString(time[1]);

        timeMatch.matchedTexts = new String[2];
        String pmMarker = extractPmMarker(timeStr);
        if (pmMarker != null) {
          if (time[0] < 12) {
            time[0] += 12;
            timeMatch.startHour = Integer.toString(time[0]);
          }
          timeMatch.isPm = true;
          timeMatch.pmMarker = pmMarker;
        }

        timeMatch.matchedTexts[0] = timeStr;
        timeMatch.startIndex = indx;

        return timeMatch;
      }
    }

    return null;
  }

  private boolean setNextWeekHint(
      DateMatch dateMatch, String text, String shortDayName, boolean nextHint) {
    String dayPattern;
    if (isEnglish()) {
      dayPattern = "(next)\\s?" + shortDayName;
    } else if (isKorean()) {
      dayPattern = "다\\s?음\\s?주\\s?" + shortDayName;
    } else if (isFrench()) {
      dayPattern = "(prochain)?\\s?" + shortDayName + "\\s?(prochain)?";
    } else if (isSpanish()) {
      dayPattern = "(próximo)?\\s?" + shortDayName + "\\s?(próximo|que viene)?";
    } else if (isChinese()) {
      dayPattern = "(下个)?\\s?" + shortDayName;
    } else {
      return nextHint;
    }

    Pattern parserPattern = Pattern.compile(dayPattern, Pattern.CASE_INSENSITIVE);
    Matcher m = parserPattern.matcher(text);
    if (m.find()) {
      String match = m.group().trim();
      match = match.replace(shortDayName, "");
      dateMatch.nextWeekText = match;
      return true;
    }

    return nextHint;
  }

  // replaces the first ordinal labels with their localized time values
  public void localizeOrdinalLabels() {
    // Only the first four labels are localized; each is swapped for the timeValues entry paired
    // with an equal timeNumbers entry. Nothing changes until loadTimeNumbers has filled the
    // tables, and ordinalLabels must hold at least four entries.
    String[] timeValues = this.timeValues;
    if (timeValues != null) {
      int length = timeValues.length;
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < length; j++) {
          if (ordinalLabels[i].equals(timeNumbers[j])) {
            ordinalLabels[i] = this.timeValues[j];
            break;
          }
        }
      }
    }
  }

  /**
   * True for Korean, Chinese or Japanese; removeWeekdayWords skips its medium-name rewriting for
   * these.
   */
  private boolean isAsianLanguage() {
    return isKorean() || isChinese() || isJapanese();
  }

  private boolean isChineseOrJapanese() {
    return isChinese() || isJapanese();
  }

  private boolean isEnglish() {
    // The default locale is read on every call, so branches follow whatever locale is in force at
    // that moment.
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("en")) return true;

    return false;
  }

  private boolean isKorean() {
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("ko")) return true;

    return false;
  }

  private boolean isHebrew() {
    // Both "he" and the older "iw" code count as Hebrew.
    return Locale.getDefault().toString().startsWith("he") || Locale.getDefault().toString().startsWith("iw");
  }

  private boolean isChinese() {
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("zh")) return true;

    return false;
  }

  private boolean isSpanish() {
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("es")) return true;

    return false;
  }

  private boolean isJapanese() {
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("ja")) return true;

    return false;
  }

  private boolean isFrench() {
    String locale = Locale.getDefault().toString();

    if (locale.startsWith("fr")) return true;

    return false;
  }

  private boolean isUsLocale() {
    String locale = Locale.getDefault().toString();

    // Exact matches only: en_US, en_CA and en_PH read numeric dates month first, and every other
    // locale reads them day first.
    return locale.equals(Locale.US.toString()) || locale.equals(Locale.CANADA.toString()) || locale.equals("en_PH");
  }

  private boolean hasDistinctMonthNames() {
    // February serves as a probe: if its medium and short forms are equal, the short forms are
    // taken to add nothing.
    String aMonth = DateUtils.getMonthString(Calendar.FEBRUARY, DateUtils.LENGTH_MEDIUM);
    String aMonthShort = DateUtils.getMonthString(Calendar.FEBRUARY, DateUtils.LENGTH_SHORT);
    return !aMonth.equals(aMonthShort);
  }

  private boolean hasDistinctDayNames() {
    // Sunday serves as the same probe for weekday names.
    String aDay = DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_MEDIUM);
    String aDayShort = DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_SHORT);

    return !aDay.equals(aDayShort);
  }

  private DateMatch parseIsoDate(String text) {
    // A four-digit year followed by month and day, separated by "-", "." or "/". The format
    // follows the first separator type found, so mixed separators fail to parse and give null. The
    // parsed date is read from the formatter's calendar in timeZoneId.
    Pattern regex = Pattern.compile("\\d{4}[-./]\\d{1,2}[-./]\\d{1,2}");
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String match = m.group();
      SimpleDateFormat sdf;
      if (match.contains("-")) {
        sdf = new SimpleDateFormat("yyyy-MM-dd");
      } else if (match.contains(".")) {
        sdf = new SimpleDateFormat("yyyy.MM.dd");
      } else {
        sdf = new SimpleDateFormat("yyyy/MM/dd");
      }
      sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));

      try {
        sdf.parse(match);
      } catch (ParseException e) {
        return null;
      }

      Calendar cal = sdf.getCalendar();
      DateMatch dateMatch = new DateMatch();
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = cal;

      return dateMatch;
    }

    return null;
  }

  /**
   * Reads the month first; parseDmyNumeric uses the same regex with the day first.
   */
  private DateMatch parseMdyDate(String text) {
    // Lenient parsing lets out-of-range fields roll over, so a month of 13 lands in January of the
    // following year instead of failing.
    Pattern regex = Pattern.compile("\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{4}");
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String match = m.group();
      SimpleDateFormat sdf;
      if (match.contains("-")) {
        sdf = new SimpleDateFormat("MM-dd-yyyy");
      } else if (match.contains("/")) {
        sdf = new SimpleDateFormat("MM/dd/yyyy");
      } else {
        sdf = new SimpleDateFormat("MM.dd.yyyy");
      }
      sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
      sdf.setLenient(true);

      try {
        sdf.parse(match);
      } catch (ParseException e) {
        return null;
      }

      Calendar cal = sdf.getCalendar();
      DateMatch dateMatch = new DateMatch();
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = cal;

      return dateMatch;
    }

    return null;
  }

  private DateMatch parseDmyNumeric(String text) {
    // Same as parseMdyDate but day first; under leniency a day of 32 rolls into the next month.
    Pattern regex = Pattern.compile("\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{4}");
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String match = m.group();
      SimpleDateFormat sdf;
      if (match.contains("-")) {
        sdf = new SimpleDateFormat("dd-MM-yyyy");
      } else if (match.contains("/")) {
        sdf = new SimpleDateFormat("dd/MM/yyyy");
      } else {
        sdf = new SimpleDateFormat("dd.MM.yyyy");
      }
      sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
      sdf.setLenient(true);

      try {
        sdf.parse(match);
      } catch (ParseException e) {
        return null;
      }

      Calendar cal = sdf.getCalendar();
      DateMatch dateMatch = new DateMatch();
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = cal;

      return dateMatch;
    }

    return null;
  }

  private DateMatch parseChineseDate(String text) {
    // Same scheme as parseKoreanDate with 月 and 日: the date is set in the current year with no
    // rollover.
    Pattern rexpr = Pattern.compile("\\d{1,2}(\\s)?月(\\s)?\\d{1,2}(\\s)?日?");
    Matcher m = rexpr.matcher(text);
    if (m.find()) {
      String match = m.group().trim();
      int monthIndx = match.indexOf("月");
      int dayIndx = match.indexOf("日");
      if (dayIndx == -1) {
        dayIndx = match.length();
      }

      int month = parseFirstNumber(match.substring(0, monthIndx).trim());
      int day = parseFirstNumber(match.substring(monthIndx + 1, dayIndx).trim());
      DateMatch dateMatch = new DateMatch();

      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
      truncatedTime.set(Calendar.MONTH, month - 1);
      truncatedTime.set(Calendar.DAY_OF_MONTH, day);
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = truncatedTime;

      return dateMatch;
    }

    return null;
  }

  private MonthMatch parseMonthInText(int defaultMonth, String text) {
    // Finds the first full month name in the text and returns its name and index. When none is
    // found, or the found text differs from the stored lowercase name, the name stays null and the
    // month is defaultMonth. Callers take a null name to mean nothing needs cutting.
    MonthMatch monthMatch = new MonthMatch();
    String monthNumber;
    Pattern parserPattern =
            Pattern.compile(buildMonthAlternation(), Pattern.CASE_INSENSITIVE);
    Matcher m = parserPattern.matcher(text);
    if (m.find()) {
      monthNumber = m.group().trim();
      for (int i = 11; i >= 0; i--) {
        if (shortMonthNames[i].equals(monthNumber)) {
          monthMatch.monthName = shortMonthNames[i];
          monthMatch.month = i;
          return monthMatch;
        }
      }
    }

    monthMatch.month = defaultMonth;

    return monthMatch;
  }

  private boolean isToday(Calendar date) {
    // Compares year, month and day with now, which parseEvent refreshes just before calling this.
    return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
            && now.get(Calendar.MONTH) == date.get(Calendar.MONTH)
            && now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH));
  }

  // random day of week, 1 (Sunday) to 7 (Saturday)
  private int randomWeekday() {
    // Math.random is below 1, so randomNum is 0 to 6 and the result is a DateUtils day from 1
    // (Sunday) to 7 (Saturday).
    int randomNum = (int) (Math.random() * 7);
    int weekday = randomNum + 1;

    return weekday > 7 ? randomNum - 6 : weekday;
  }

  private String replaceDayWord(
          String text, String textFound, String oldDayWord, String newDayWord) {
    int indx = textFound.toLowerCase().indexOf(oldDayWord);
    String firstPart = textFound.substring(0, indx);
    if (firstPart.contains(",")) {
      firstPart = firstPart.replace(",", "");
    }
    String lastPart = textFound.substring(indx + oldDayWord.length());
    if (lastPart.contains(",")) {
      lastPart = lastPart.replace(",", "");
    }

    return text.replace(textFound, firstPart + newDayWord + lastPart);
  }

  private String replaceTimeNumbers(String text) {
    // For each time word, last array entry first, the word must start the text or follow
    // whitespace. In English, Korean, French and Spanish it is replaced only when a time word such
    // as "at", "de" or a Korean particle sits next to it, so the same word used as an ordinary
    // number is left alone. Other locales replace the first occurrence directly.
    loadTimeNumbers();

    int timeNumbersCount = timeNumbers.length;
    boolean korean = isKorean();
    Pattern regex = null;
    for (int i = timeNumbersCount - 1; i >= 0; i--) {
      if (!text.toLowerCase().contains(timeNumbers[i].toLowerCase())) {
        continue;
      }

      String timeNumberPattern = "(^|\\s)" + timeNumbers[i];
      regex = Pattern.compile(timeNumberPattern, Pattern.CASE_INSENSITIVE);
      Matcher m = regex.matcher(text);
      boolean hasMatch = m.find();
      if (isOtherLocale()) {
        if (hasMatch) {
          String timeFound = m.group();
          int indx = text.toLowerCase().indexOf(timeFound.toLowerCase());
          text = replaceDayWord(text, text.substring(indx, indx + timeFound.length()),
                  timeNumbers[i], timeValues[i]);
        }
      } else {
        if (hasMatch) {
          String timeFound = m.group().trim();
          if (korean) {
            // Korean looks for particles after the word instead of prepositions before it.
            timeNumberPattern = "(^|\\s)" + timeFound + "($|\\s|부터|까지|에서|에|정각)";
          } else if (isEnglish()) {
            timeNumberPattern = "(^|\\s|@|at|from|to|on|till|until|through|thru)\\s?" + timeFound + "($|\\s)";
          } else if (isFrench()) {
            timeNumberPattern = "(^|\\s|à|de|le|au)\\s?" + timeFound + "($|\\s)";
          } else if (isSpanish()) {
            timeNumberPattern = "(^|\\s|el|de|desde|a las|a la|hasta|a)\\s?" + timeFound + "($|\\s)";
          }

          regex = Pattern.compile(timeNumberPattern, Pattern.CASE_INSENSITIVE);
          m = regex.matcher(text);
          if (m.find()) {
            // The group is lowercased and located in a lowercased copy, so positions agree
            // whatever the input case.
            timeFound = m.group().toLowerCase();
            int indx = text.toLowerCase().indexOf(timeFound);
            text = replaceDayWord(text, text.substring(indx, indx + timeFound.length()),
                    timeNumbers[i], timeValues[i]);
          }
        }
      }
    }

    return text;
  }

  // replaces medium and short month names with the full ones
  private String removeMonthNames(String text) {
    // Each month is checked against a fresh lowercase copy because earlier replacements change the
    // text. A match must be bounded by whitespace or the text edge and may end in a comma, which
    // replaceDayWord drops.
    for (int i = 0; i < 12; i++) {
      String lowerText = text.toLowerCase();
      if (lowerText.contains(mediumMonthNames[i])) {
        Pattern regex =
                Pattern.compile("(^|\\s)" + mediumMonthNames[i] + "($|\\s|,)", Pattern.CASE_INSENSITIVE);
        Matcher m = regex.matcher(text);
        if (m.find()) {
          String monthFound = m.group().toLowerCase();
          int indx = text.toLowerCase().indexOf(monthFound);
          text = replaceDayWord(text, text.substring(indx, indx + monthFound.length()),
                  mediumMonthNames[i], shortMonthNames[i]);
        }
      }
    }

    // The short forms are rewritten only when they differ from the medium ones.
    if (hasLongMonthNames) {
      if (longMonthNames != null && longMonthNames.length == 12) {
        for (int i = 0; i < 12; i++) {
          String lowerText = text.toLowerCase();
          if (lowerText.contains(longMonthNames[i])) {
            Pattern regex =
                    Pattern.compile("(^|\\s)" + longMonthNames[i] + "($|\\s|,)", Pattern.CASE_INSENSITIVE);
            Matcher m = regex.matcher(text);
            if (m.find()) {
              String monthFound = m.group().toLowerCase();
              int indx = text.toLowerCase().indexOf(monthFound);
              text = replaceDayWord(text, text.substring(indx, indx + monthFound.length()),
                      longMonthNames[i], shortMonthNames[i]);
            }
          }
        }
      }
    }

    return text;
  }

  // replaces medium and short weekday names with the full ones
  private String removeWeekdayWords(String text) {
    // European languages rewrite medium and short names as whole words; Korean rewrites runs of
    // consecutive one-character names; Chinese and Japanese text is left unchanged.
    if (!isAsianLanguage()) {
      for (int i = 0; i < 7; i++) {
        String lowerText = text.toLowerCase();
        if (lowerText.contains(mediumDayNames[i])) {
          Pattern regex =
                  Pattern.compile(
                          "(^|\\s)" + mediumDayNames[i] + "($|\\s|,)", Pattern.CASE_INSENSITIVE);
          Matcher m = regex.matcher(text);
          if (m.find()) {
            String dayFound = m.group().toLowerCase();
            int indx = text.toLowerCase().indexOf(dayFound);

            text = replaceDayWord(text, text.substring(indx, indx + dayFound.length()),
                    mediumDayNames[i], shortDayNames[i]);
          }
        }
      }

      if (hasLongDayNames) {
        if (longDayNames != null && longDayNames.length == 7) {
          for (int i = 0; i < 7; i++) {
            String lowerText = text.toLowerCase();
            if (lowerText.contains(longDayNames[i])) {
              Pattern regex =
                      Pattern.compile(
                              "(^|\\s)" + longDayNames[i] + "($|\\s|,)", Pattern.CASE_INSENSITIVE);
              Matcher m = regex.matcher(text);
              if (m.find()) {
                String dayFound = m.group().toLowerCase();
                int indx = text.toLowerCase().indexOf(dayFound);
                text = replaceDayWord(text, text.substring(indx, indx + dayFound.length()),
                        longDayNames[i], shortDayNames[i]);
              }
            }
          }
        }
      }
    } else if (isKorean()) {
      for (int i = 0; i < 7; i++) {
        // The first run found that is longer than one character is rewritten and returned at once,
        // so at most one run is expanded per call.
        if (text.contains(mediumDayNames[i])) {
          // a single weekday character is not enough, a run of consecutive days is expected
          Pattern regex =
                  Pattern.compile(
                          buildWeekdayPattern(mediumDayNames[i], mediumDayNames, i), Pattern.CASE_INSENSITIVE);
          Matcher m = regex.matcher(text);
          if (m.find()) {
            String foundText = m.group();
            if (foundText.trim().length() != 1) {
              return replaceWeekdayWithPrefix(text, extractWeekdaySequence(foundText));
            }
          }
        }
      }
    }

    return text;
  }

  private String extractWeekdaySequence(String foundText) {
    // Commas and spaces are removed, then the characters are checked against consecutive weekdays
    // starting at the first one, wrapping Saturday to Sunday. At the first character out of
    // sequence the original text is cut after the previous character; otherwise all of foundText
    // is returned.
    String compactText = foundText.replace(",", "").replace(" ", "");
    String firstChar = null;
    if (compactText.length() > 0) firstChar = compactText.substring(0, 1);
    int firstDayIndx = 0;
    for (int i = 0; i < 7; i++) {
      if (mediumDayNames[i].equals(firstChar)) {
        firstDayIndx = i;
      }
    }

    String[] chars = compactText.split("");
    int currentDayIndx = firstDayIndx;
    for (int i = 0; i < chars.length; i++) {
      // Skips the empty element that split("") yields at the front on older Java versions.
      if (StringUtils.isEmpty(chars[i])) continue;
      if (!chars[i].equals(mediumDayNames[currentDayIndx])) {
        return foundText.substring(0, foundText.indexOf(chars[i - 1]) + 1);
      }

      currentDayIndx++;

      if (currentDayIndx > 6) currentDayIndx = 0;
    }

    return foundText;
  }

  private String buildWeekdayPattern(String weekday, String[] names, int i) {
    // Builds 13 slots of names, starting with the day after index i and cycling through the week.
    // Each slot is optional except the seventh, which lands back on names[i], so the pattern needs
    // that day with optional runs before and after it. Each slot may be followed by a space, a
    // comma and another space.
    StringBuilder sb = new StringBuilder();

    int arrayIndex = i + 1;
    if (arrayIndex > 6) arrayIndex = 0;
    for (int j = 0; j < 13; j++) {
      sb.append(names[arrayIndex]);
      if (j != 6) sb.append("?");
      sb.append("\\s?");
      sb.append(",?");
      sb.append("\\s?");
      arrayIndex++;
      if (arrayIndex > 6) arrayIndex = 0;
    }

    return sb.toString();
  }

  private String replaceWeekdayWithPrefix(String text, String oldAddress) {
    // Replaces the first occurrence of the run with the full name of each of its characters
    // followed by a space; characters that are not day names are dropped.
    String firstPart = text.substring(0, text.indexOf(oldAddress));
    String lastPart = text.substring(text.indexOf(oldAddress) + oldAddress.length());
    StringBuilder fullAddress = new StringBuilder();
    fullAddress.append(firstPart);

    String[] weekdays = oldAddress.split("");
    for (int i = 0; i < weekdays.length; i++) {
      for (int j = 0; j < 7; j++) {
        if (weekdays[i].equals(mediumDayNames[j])) {
          fullAddress.append(shortDayNames[j]);
          fullAddress.append(" ");
        }
      }
    }
    fullAddress.append(lastPart);

    return fullAddress.toString();
  }

  private boolean hasAmPm(String text) {
    // Detects only afternoon or evening wording, never am. Each supported language has its own
    // word list, and a miss falls back to extractPmMarker; Japanese and other locales use only the
    // fallback.
    String pmMarker;
    if (isEnglish()) {
      pmMarker = findPmMarkerEn(text);
    } else if (isKorean()) {
      pmMarker = findPmMarkerKo(text);
    } else if (isFrench()) {
      pmMarker = findPmMarkerFr(text);
    } else if (isSpanish()) {
      pmMarker = findPmMarkerEs(text);
    } else if (isChinese()) {
      pmMarker = findPmMarkerZh(text);
    } else {
      pmMarker = null;
    }

    return (pmMarker == null ? extractPmMarker(text) : pmMarker) != null;
  }

  private String findPmMarkerKo(String text) {
    // Returns the first marker found; the dots in "p.m." are regex wildcards, so one pattern
    // covers several spellings.
    Pattern regex = Pattern.compile("(점심|오후|저녁|pm|p.m.)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String timeStr = m.group();

      return timeStr;
    }

    return null;
  }

  private String findPmMarkerEn(String text) {
    // Day-part words count as pm markers too, so "evening call at 7" has its 7 moved to 19:00 in
    // parseEvent.
    Pattern regex = Pattern.compile("(night|evening|afternoon|pm|p.m.)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String timeStr = m.group();

      return timeStr;
    }

    return null;
  }

  private String findPmMarkerFr(String text) {
    Pattern regex =
            Pattern.compile("(soir|après-midi|l'après-midi|pm|p.m.)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);
    if (m.find()) {
      String timeStr = m.group();

      return timeStr;
    }

    return null;
  }

  private String findPmMarkerEs(String text) {
    Pattern regex =
            Pattern.compile(
                    "(de la tarde|por la tarde|de la noche|por la noche|pm|p.m.)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);
    if (m.find()) {
      String timeStr = m.group();

      return timeStr;
    }

    return null;
  }

  private String findPmMarkerZh(String text) {
    Pattern regex = Pattern.compile("(下午|晚上|pm|p.m.)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);
    if (m.find()) {
      String timeStr = m.group();

      return timeStr;
    }

    return null;
  }

  public String extractPmMarker(String text) {
    // At each position "pm" is tried before the shorter forms, so "5pm" returns "pm", not "p".
    Pattern regex = Pattern.compile("(pm|p.m.|p.m|p)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String timeStr = m.group();

      return timeStr.trim();
    }

    return null;
  }

  public String extractAmMarker(String text) {
    // Same ordering for am markers: "am" is tried before "a".
    Pattern regex = Pattern.compile("(am|a.m.|a.m|a)", Pattern.CASE_INSENSITIVE);
    Matcher m = regex.matcher(text);

    if (m.find()) {
      String timeStr = m.group();

      return timeStr.trim();
    }

    return null;
  }

  public String extractDigitsHour(String text) {
    // Returns the first one or two digits plus an optional space and one or two more digits, or ""
    // when there are none; "10 30" comes back whole so callers can split off the last two digits
    // as minutes.
    Pattern regex = Pattern.compile("\\d{1,2}\\s?(\\d{1,2})?");

    Matcher m = regex.matcher(text);

    if (m.find(0)) {
      return m.group();
    }

    return "";
  }

  public String extractDigits(String text) {
    // First run of up to four digits, or "" when there is none.
    Pattern regex = Pattern.compile("\\d{1,4}");

    Matcher m = regex.matcher(text);

    if (m.find(0)) {
      return m.group();
    }

    return "";
  }

  public int parseFirstNumber(String text) {
    // Reads at most two digits, so "123" yields 12, and returns 0 when the text has no digit;
    // callers take 0 to mean no number was given.
    Matcher m = Pattern.compile("\\d{1,2}").matcher(text);

    if (m.find(0)) {
      return Integer.parseInt(m.group());
    }

    return 0;
  }

  public boolean isOtherLocale() {
    // True for every locale other than English, Korean, French and Spanish, Chinese and Japanese
    // included.
    if (isEnglish()) return false;

    if (isKorean()) return false;

    if (isFrench()) return false;

    return !isSpanish();
  }

  private boolean isNotFollowedByHu(String hourStr, String matchingString) {
    // True unless the day phrase is followed by 후, the form parseInDays reads as a number of days
    // ahead; matchingString is used as regex text as it stands.
    String fullStr = matchingString + "\\s?후";

    Pattern regex = Pattern.compile(fullStr);
    Matcher m = regex.matcher(hourStr);

    return !m.find();
  }

  private boolean isWholeWord(String text, String word) {
    // The word must be bounded by whitespace or the text edges, so a name joined to other letters
    // does not count.
    return Pattern.compile("(^|\\s)" + word + "($|\\s)", Pattern.CASE_INSENSITIVE).matcher(text).find();
  }

  private boolean isOutsideMatch(DateMatch dateMatch, int indx, int length) {
    // A null date allows every position. Otherwise a candidate is accepted only when it ends
    // before the date starts or starts after it ends; Chinese and Japanese also accept a start
    // right at the end, since their words are not separated by spaces. With a date at 4 to 9, a
    // time at index 9 is accepted for Chinese but rejected elsewhere, and one ending at 4 is
    // rejected.
    if (dateMatch == null) return true;

    if (isChineseOrJapanese()) {
      if (indx + length < dateMatch.startIndex || indx >= dateMatch.endIndex) return true;
    } else {
      if (indx + length < dateMatch.startIndex || indx > dateMatch.endIndex) return true;
    }

    return false;
  }

  public CalendarEvent parseEvent(Context context, String text, int uuid, String timeZoneId) {
    // Set first, because every date matcher below builds its Calendars in this zone.
    this.timeZoneId = timeZoneId;
    loadAll();

    Calendar startTime;
    Calendar endTime;
    TimeMatch timeMatch = null;
    DateMatch dateMatch;
    boolean isAllDay = false;

    // Checked on the untouched text, before time words and names are rewritten.
    boolean isMorning = isMorning(text);

    // Despite the name this text is not lowercased; it is the working copy that later becomes the
    // title.
    String lowerText = text;
    if (isKorean() || isEnglish() || isFrench() || isSpanish())
      lowerText = replaceTimeNumbers(text);

    // Weekday and month names are expanded before any matcher runs, because the matchers search
    // only for the full forms.
    lowerText = removeWeekdayWords(lowerText);

    lowerText = removeMonthNames(lowerText);

    // A birthday keyword skips the other recurrence detection entirely.
    RecurrenceMatch recurrenceMatch = parseYearlyRecurrence(context, lowerText);
    // The combined keyword pattern is a quick gate before the many attempts inside
    // parseRecurrence; Hebrew skips this recurrence detection.
    if (recurrenceMatch == null && !isHebrew()) {
      String keyword = buildRecurrenceKeywordPattern(context);
      Pattern regex = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
      Matcher m = regex.matcher(lowerText);
      if (m.find()) {
        recurrenceMatch = parseRecurrence(context, lowerText);
      }

      if (recurrenceMatch != null) {
        // The recurrence phrase is cut out before dates are parsed, so weekday names inside it are
        // not read again as the event date.
        lowerText = lowerText.replace(recurrenceMatch.text, "");
        List<String> removedTexts = recurrenceMatch.removedTexts;
        if (removedTexts != null) {
          int listCount = removedTexts.size();
          for (int i = 0; i < listCount; i++) {
            lowerText = lowerText.replace(recurrenceMatch.removedTexts.get(i), "");
          }
        }
      }
    }

    dateMatch = parseAnyDate(lowerText);
    startTime =
            Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
    endTime =
            Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
    startTime.setTimeInMillis(System.currentTimeMillis());
    startTime = JulianDayUtils.normalizeDay(startTime);
    endTime.setTimeInMillis(System.currentTimeMillis());
    endTime = JulianDayUtils.normalizeDay(endTime);

    if (dateMatch != null) {
      // A relative match carries only dayOffset. Adding it to DAY_OF_MONTH relies on Calendar
      // leniency, so the 30th of a 30-day month plus 2 becomes the 2nd of the next month.
      if (dateMatch.startDate == null) {
        int date = startTime.get(Calendar.DAY_OF_MONTH) + dateMatch.dayOffset;
        int endDayOfMonth = endTime.get(Calendar.DAY_OF_MONTH) + dateMatch.dayOffset;
        startTime.set(Calendar.DAY_OF_MONTH, date);
        endTime.set(Calendar.DAY_OF_MONTH, endDayOfMonth);
      } else {
        startTime.setTimeInMillis(dateMatch.startDate.getTimeInMillis());

        if (dateMatch.endDate != null) {
          endTime.setTimeInMillis(dateMatch.endDate.getTimeInMillis());
        } else {
          // A single date makes the end the same day as the start until a time or the all-day rule
          // moves it.
          endTime.setTimeInMillis(dateMatch.startDate.getTimeInMillis());
        }
      }
    }

    // The range form is tried first for every locale, then the locale's own forms, then a bare
    // time.
    timeMatch = parseTimeRange(lowerText, dateMatch);
    if (isKorean()) {
      if (timeMatch == null) timeMatch = parseKoreanTime(lowerText, dateMatch);
    } else if (isEnglish()) {
      if (timeMatch == null) timeMatch = parseAtTimeEn(lowerText, dateMatch);
    } else if (isFrench()) {
      if (timeMatch == null) timeMatch = parseFrenchHeureTimes(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseFrenchHTimes(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseFrenchColonTimes(lowerText, dateMatch);
    } else if (isSpanish()) {
      if (timeMatch == null) timeMatch = parseSpanishTimeRange(lowerText, dateMatch);
    } else if (isChinese()) {
      if (timeMatch == null) timeMatch = parseChineseFromTo(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseChineseHourOnly(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseChineseHourMinute(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseTimeSimple24(lowerText, dateMatch);
    } else if (isJapanese()) {
      if (timeMatch == null) timeMatch = parseChineseHourMinute(lowerText, dateMatch);
      if (timeMatch == null) timeMatch = parseTimeSimple24(lowerText, dateMatch);
    }

    if (timeMatch == null) {
      timeMatch = parseBareTime(lowerText, dateMatch);
    }

    if (timeMatch == null) {
      // No time means an all-day event running from the start day to the following day.
      startTime = JulianDayUtils.normalizeDay(startTime);
      endTime.set(Calendar.DAY_OF_MONTH, endTime.get(Calendar.DAY_OF_MONTH) + 1);
      endTime = JulianDayUtils.normalizeDay(endTime);
    } else {
      if (timeMatch.startHour != null) {
        startTime.set(Calendar.HOUR_OF_DAY, parseFirstNumber(timeMatch.startHour));
        // An empty minute leaves the minute of the normalized day in place.
        if (!StringUtils.isEmpty(timeMatch.startMinute)) {
          startTime.set(Calendar.MINUTE, parseFirstNumber(timeMatch.startMinute));
        }
      }

      if (timeMatch.endHour != null) {
        endTime.set(Calendar.HOUR_OF_DAY, parseFirstNumber(timeMatch.endHour));
        if (!StringUtils.isEmpty(timeMatch.endMinute)) {
          endTime.set(Calendar.MINUTE, parseFirstNumber(timeMatch.endMinute));
        }
        // An end hour below the start hour is read as afternoon: from 10 to 2 gives an end of
        // 14:00.
        if (endTime.get(Calendar.HOUR_OF_DAY) < startTime.get(Calendar.HOUR_OF_DAY)) {
          endTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY) + 12);
        }
      } else {
        // Without an end the event lasts an hour at the same minute; a start at 23 gives hour 24,
        // which Calendar rolls to midnight of the next day.
        endTime.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY) + 1);
        endTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
      }

      // markers are looked up in the text before the matched times are removed
      String title = lowerText;
      // Each matched time text is removed wherever it occurs in the title.
      if (timeMatch.matchedTexts != null) {
        for (int j = 0; j < 2; j++) {
          String matched = timeMatch.matchedTexts[j];
          if (matched != null) {
            title = title.replace(matched, "");
          }
        }
      }

      // A pm word found elsewhere in the text is cut from the title and, for a single time only,
      // moves a morning hour to the afternoon; ranges were already resolved when they were
      // matched.
      if (isKorean()) {
        String p = findPmMarkerKo(lowerText);
        if (p != null && !timeMatch.isPm) {
          title = title.replace(p, "");
          if (timeMatch.matchedTexts != null && timeMatch.matchedTexts[1] == null) {
            int hr = startTime.get(Calendar.HOUR_OF_DAY);

            if (hr < 12) {
              startTime.set(Calendar.HOUR_OF_DAY, hr + 12);
            }
          }
        }
      } else if (isEnglish() && !timeMatch.isPm) {
        String p = findPmMarkerEn(lowerText);
        if (p != null) {
          title = title.replace(p, "");
          if (timeMatch.matchedTexts != null && timeMatch.matchedTexts[1] == null) {
            int hr = startTime.get(Calendar.HOUR_OF_DAY);

            if (hr < 12) {
              startTime.set(Calendar.HOUR_OF_DAY, hr + 12);
            }
          }
        }
      } else if (isFrench() && !timeMatch.isPm) {
        String p = findPmMarkerFr(lowerText);
        if (p != null) {
          title = title.replace(p, "");
          if (timeMatch.matchedTexts != null && timeMatch.matchedTexts[1] == null) {
            int hr = startTime.get(Calendar.HOUR_OF_DAY);

            if (hr < 12) {
              startTime.set(Calendar.HOUR_OF_DAY, hr + 12);
            }
          }
        }
      } else if (isSpanish() && !timeMatch.isPm) {
        String p = findPmMarkerEs(lowerText);
        if (p != null) {
          title = title.replace(p, "");
          if (timeMatch.matchedTexts != null && timeMatch.matchedTexts[1] == null) {
            int hr = startTime.get(Calendar.HOUR_OF_DAY);

            if (hr < 12) {
              startTime.set(Calendar.HOUR_OF_DAY, hr + 12);
            }
          }
        }
      } else if (isChinese() && !timeMatch.isPm) {
        String p = findPmMarkerZh(lowerText);
        if (p != null) {
          title = title.replace(p, "");
          if (timeMatch.matchedTexts != null && timeMatch.matchedTexts[1] == null) {
            int hr = startTime.get(Calendar.HOUR_OF_DAY);

            if (hr < 12) {
              startTime.set(Calendar.HOUR_OF_DAY, hr + 12);
            }
          }
        }
      }
      // The title becomes the working text, from which the marker stored by the time matcher is
      // then cut.
      lowerText = title;

      if (timeMatch.isPm && timeMatch.pmMarker != null) {
        lowerText = lowerText.replace(timeMatch.pmMarker, "");
      } else if (timeMatch.amMarker != null) {
        lowerText = lowerText.replace(timeMatch.amMarker, "");
      }
    }

    if (dateMatch != null && dateMatch.text != null) {
      // replaceAll treats the date text as a regex; these two steps remove the date wording and
      // then any next-week words.
      lowerText = lowerText.replaceAll(dateMatch.text, "");
    }
    if (dateMatch != null && dateMatch.nextWeekText != null) {
      lowerText = lowerText.replaceAll(dateMatch.nextWeekText, "");
    }

    lowerText = lowerText.trim();
    // A single pass turns each pair of spaces left by the removals into one.
    lowerText = lowerText.replaceAll("  ", " ");

    CalendarEvent cEvent = new CalendarEvent();

    if (now == null) {
      // now is created on first use and refreshed here so that isToday compares against this
      // moment.
      now =
              Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
    }
    now.setTimeInMillis(System.currentTimeMillis());

    if (timeMatch != null) {
      isAllDay = false;
    } else {
      isAllDay = true;
    }

    if (!isAllDay) {
      int hour = startTime.get(Calendar.HOUR_OF_DAY);

      // Hours up to 6 without a morning word are taken as afternoon, and a morning hour already
      // past today is moved to the evening unless the event repeats. Trace for "at 3" with no end:
      // start 3:00 and end 4:00; the start becomes 15:00, the end 4:00 is then before it and gains
      // 12 to reach 16:00.
      if (hour <= 6 && !isMorning) {
        startTime.set(Calendar.HOUR_OF_DAY, hour + 12);
      } else if (recurrenceMatch == null && isToday(startTime)
              && hour < 12 && hour < now.get(Calendar.HOUR_OF_DAY)
              && !isMorning) {
        startTime.set(Calendar.HOUR_OF_DAY, hour + 12);
      }
    }

    // The end is moved by 12 hours only when both its time and its hour fall below the start's.
    if (endTime.getTimeInMillis() < startTime.getTimeInMillis()) {
      if (endTime.get(Calendar.HOUR_OF_DAY) < startTime.get(Calendar.HOUR_OF_DAY)) {
        endTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY) + 12);
      }
    }

    // one hour minimum for new events
    if (!isAllDay && (endTime.getTimeInMillis() - startTime.getTimeInMillis()) <= (60 * 60 * 1000)) {
      // The test uses <=, so an event of exactly one hour is recomputed to the same end, while a
      // 30-minute range is stretched to an hour.
      endTime.setTimeInMillis(startTime.getTimeInMillis() + (60 * 60 * 1000));
    }

    cEvent.setBegin(startTime.getTimeInMillis());
    cEvent.setEnd(endTime.getTimeInMillis());
    cEvent.setTitle(lowerText);

    if (isAllDay) {
      cEvent.setAllday(1);
    }

    // A weekly rule with listed days moves the start to the first listed day when the parsed day
    // is not among them.
    if (recurrenceMatch != null) {
      cEvent.setRecurrence(recurrenceMatch.rrule);
      EventRecurrence eventRecurrence = RecurrenceUtils.parse(recurrenceMatch.rrule);
      recurrenceMatch.recurrence = eventRecurrence;
      if (eventRecurrence != null
              && eventRecurrence.freq != null
              && eventRecurrence.freq.equals("WEEKLY")
              && eventRecurrence.byDay != null) {
        applyWeeklyRecurrence(cEvent, startTime, endTime, recurrenceMatch.recurrence);
      }
    }
    cEvent.setStatus(CalendarCursorMapper.DEFAULT_STATUS);

    // The preferred calendar id comes first, then the mapper's default; with neither, no event is
    // built and null is returned.
    String defaultCalendarId = CalendarUtils.getSharedPreferences(context).getString("defaultCalendarId", null);

    if (defaultCalendarId == null)
      defaultCalendarId = CalendarCursorMapper.getDefaultCalendarId(context);
    if (defaultCalendarId == null) return null;

    cEvent.setCalendarId(defaultCalendarId);
    cEvent.setTimezone(this.timeZoneId);

    return cEvent;
  }

  private DateMatch parseAnyDate(String lowerText) {
    // The order runs from explicit dates to relative words, and among the relative ones the longer
    // phrases come first: "day after tomorrow" contains "tomorrow", so testing it first keeps the
    // shorter word from claiming it with an offset of 1. The first non-null result wins.
    DateMatch dateMatch;

    dateMatch = parseDate(lowerText);
    if (dateMatch != null) {
      return dateMatch;
    }

    dateMatch = parseMonthRange(lowerText);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseLocaleDate(lowerText);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseWeekdayRange(lowerText);
    if (dateMatch != null) {
      return dateMatch;
    }

    dateMatch = parseWeekdayName(lowerText);
    if (dateMatch != null) {
      return dateMatch;
    }

    dateMatch = parseInDays(lowerText);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseDaysAfterTomorrowAny(lowerText);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseDayAfterTomorrow(lowerText);
    if (dateMatch != null) return dateMatch;

    dateMatch = parseUntilTomorrow(lowerText);
    if (dateMatch != null) return dateMatch;

    return parseTomorrow(lowerText);
  }

  // moves the event to its first occurrence when the start day is not one of the repeat days
  public static void applyWeeklyRecurrence(CalendarEvent event,
                                           Calendar startTime,
                                           Calendar endTime,
                                           EventRecurrence eventRecurrence) {
    // Runs only when the start's weekday is missing from the BYDAY list. The occurrences of the
    // next seven days are expanded from the start, element 1 becomes the new start, or 0 when
    // fewer than two exist, and the original duration is kept. The passed calendars and the event
    // are changed in place.
    if (isDayExcluded(startTime, eventRecurrence.byDay.split(","))) {
      long duration = endTime.getTimeInMillis() - startTime.getTimeInMillis();

      Calendar weekLater =
              Calendar.getInstance(startTime.getTimeZone());
      weekLater.setTimeInMillis(startTime.getTimeInMillis());
      weekLater.set(Calendar.DAY_OF_MONTH, weekLater.get(Calendar.DAY_OF_MONTH) + 7);

      long[] firstWeek =
              RecurrenceDateUtils.expandDates(
                      startTime,
                      eventRecurrence,
                      startTime.getTimeInMillis(),
                      weekLater.getTimeInMillis());
      long firstTime;
      if (firstWeek.length > 1) {
        firstTime = firstWeek[1];
      } else {
        firstTime = 0L;
      }

      startTime.setTimeInMillis(firstTime);
      endTime.setTimeInMillis(firstTime + duration);

      event.setBegin(startTime.getTimeInMillis());
      event.setEnd(endTime.getTimeInMillis());
    }
  }

  private static boolean isDayExcluded(Calendar cal, String[] dayList) {
    // Returns true when the calendar's weekday, with Sunday as 0, is not among the listed codes;
    // an empty or unrecognized list gives true.
    List<Integer> days = toWeekdayList(dayList);
    int dayCount = days.size();
    int dayOfWeek = AppUtils.toZeroBasedDay(cal.get(Calendar.DAY_OF_WEEK));

    for (int i = 0; i < dayCount; i++) {
      if (dayOfWeek == days.get(i)) return false;
    }

    return true;
  }

  // day codes to day indexes, Sunday being 0
  private static List<Integer> toWeekdayList(String[] days) {
    // Codes other than the seven plain two-letter ones, such as codes with an ordinal prefix, are
    // skipped.
    List<Integer> daysByTime = new ArrayList<Integer>();

    for (int i = 0; i < days.length; i++) {
      String day = days[i];
      if (day.equals("MO")) {
        daysByTime.add(1);
      } else if (day.equals("TU")) {
        daysByTime.add(2);
      } else if (day.equals("WE")) {
        daysByTime.add(3);
      } else if (day.equals("TH")) {
        daysByTime.add(4);
      } else if (day.equals("FR")) {
        daysByTime.add(5);
      } else if (day.equals("SA")) {
        daysByTime.add(6);
      } else if (day.equals("SU")) {
        daysByTime.add(0);
      }
    }

    return daysByTime;
  }

  private boolean shouldAdvanceWeek(int currentIndex, int matchedIndex, boolean nextHint) {
    // Returns false only when today is Sunday and either another day was named, or Sunday itself
    // was named without next-week wording; on every other day the extra week is allowed. On a
    // Sunday "monday" is therefore tomorrow, while on a Tuesday a past Monday moves a week ahead.
    if (currentIndex == 0) {
      if (matchedIndex != 0) {
        return false;
      } else {
        return nextHint;
      }
    }

    return true;
  }

  // 1 to 4 for the first ordinals, -1 for the last one, 0 when none is found
  private int findOrdinalIndex(String text) {
    // Labels are tested in order and the first one contained in the text wins; ordinalLabels must
    // hold at least five entries from buildOrdinalAlternation.
    for (int i = 0; i < 5; i++) {
      if (text.contains(ordinalLabels[i])) {
        if (i < 4) {
          return i + 1;
        }
        return -1;
      }
    }

    return 0;
  }

  private String findWeekdayCode(String text) {
    // Weekdays are scanned from Sunday, so the earliest day of the week named in the text wins;
    // RecurrenceUtils.getDayCode takes the 1-based index.
    for (int i = 0; i < 7; i++) {
      if (text.toLowerCase().contains(shortDayNames[i])) {
        return RecurrenceUtils.getDayCode(weekdayIndex(shortDayNames[i]) + 1);
      }
    }

    return null;
  }

  public String[] buildExampleStrings(Context context) {
    // Fills eleven example phrases built from localized words, "12pm"-style times, and dates a few
    // random days ahead in the device's default zone. The same Calendar is reused, and only some
    // cases reset it to now first.
    this.examples = new String[11];
    StringBuilder b = new StringBuilder();
    Resources rs = context.getResources();
    String dayOfWeek = null;
    String eventLabel = rs.getString(R.string.new_event_dialog_label);

    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis());

    for (int i = 0; i < examples.length; i++) {
      switch (i) {
        case 0:
          b.append(rs.getString(R.string.tomorrow));
          b.append(" ");
          b.append("12pm");
          b.append(" ");
          b.append(eventLabel.toLowerCase());
          break;
        case 1:
          b.append(eventLabel);
          b.append(" ");
          // Example 1 moves c by 0 to 6 days before printing it as year-month-day without zero
          // padding.
          c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + ((int) (7.0 * Math.random())));
          b.append("8:30pm");
          b.append(" ");
          b.append(c.get(Calendar.YEAR));
          b.append("-");
          b.append(c.get(Calendar.MONTH) + 1);
          b.append("-");
          b.append(c.get(Calendar.DAY_OF_MONTH));
          break;
        case 2:
          b.append(eventLabel);
          b.append(" ");
          c.setTimeInMillis(System.currentTimeMillis());
          c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + ((int) (Math.random() * 10)));
          c = JulianDayUtils.normalizeDay(c);
          b.append(formatMonthDay(c));
          break;
        case 3:
          b.append(eventLabel);
          b.append(" ");
          b.append(rs.getString(R.string.tomorrow));
          break;
        case 4:
          b.append(eventLabel);
          b.append(" ");
          dayOfWeek = (DateUtils.getDayOfWeekString(randomWeekday(), DateUtils.LENGTH_LONG));
          b.append(dayOfWeek);
          b.append(" ");
          b.append("3-5pm");
          break;
        case 5:
          c.setTimeInMillis(System.currentTimeMillis());
          c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + ((int) (7.0 * Math.random())));
          b.append(c.get(Calendar.DAY_OF_MONTH));
          b.append("/");
          b.append(c.get(Calendar.MONTH) + 1);
          b.append("/");
          b.append(c.get(Calendar.YEAR));
          b.append(" ");
          b.append(eventLabel);
          b.append(" ");
          break;
        case 6:
          b.append(eventLabel);
          b.append(" ");
          dayOfWeek = (DateUtils.getDayOfWeekString(randomWeekday(), DateUtils.LENGTH_LONG));
          b.append(dayOfWeek);
          break;
        case 7:
          dayOfWeek = (DateUtils.getDayOfWeekString(randomWeekday(), DateUtils.LENGTH_LONG));
          b.append(dayOfWeek);
          b.append(" ");
          b.append(eventLabel);
          break;
        case 8:
          b.append(eventLabel);
          b.append(" ");
          c.setTimeInMillis(System.currentTimeMillis());
          c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + ((int) (Math.random() * 9)));
          c = JulianDayUtils.normalizeDay(c);
          b.append(formatMonthDay(c));
          break;
        case 9:
          b.append(rs.getString(R.string.tomorrow));
          b.append(" ");
          b.append(eventLabel.toLowerCase());
          break;
        case 10:
          int weekday = randomWeekday();
          b.append(DateUtils.getDayOfWeekString(weekday, DateUtils.LENGTH_LONG));
          b.append("-");
          int nextWeekday = weekday + 1;
          // Wraps Saturday (7) to Sunday (1), so the range always names two adjacent days.
          if (nextWeekday > 7) nextWeekday = weekday - 6;
          b.append(DateUtils.getDayOfWeekString(nextWeekday, DateUtils.LENGTH_LONG));
          b.append(" ");
          b.append(eventLabel.toLowerCase());
          break;
        default:
          break;
      }
      this.examples[i] = b.toString();
      b.setLength(0);
    }

    return this.examples;
  }

  private String formatMonthDay(Calendar c) {
    // A coin flip chooses day-month or month-day order, with the full month name.
    StringBuilder b = new StringBuilder();

    // day month
    if ((int) (Math.random() * 2.0) == 1) {
      b.append(c.get(Calendar.DAY_OF_MONTH));
      b.append(" ");
      b.append(DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
    }
    // month day
    else {
      b.append(DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
      b.append(" ");
      b.append(c.get(Calendar.DAY_OF_MONTH));
    }

    return b.toString();
  }

  public String[] getExamples(Context context) {
    // Locales other than the four supported languages get generated examples; those four use
    // R.array.quick_add_examples.
    if (isOtherLocale()) {
      return buildExampleStrings(context);
    }

    return context.getResources().getStringArray(R.array.quick_add_examples);
  }

  private DateMatch parseKoreanDay(String text) {
    // A bare day number with 일 sets that day in the current month and year, so "15일" gives the
    // 15th of this month; when the phrase is followed by 후 it is handed to parseInDays instead.
    Pattern rexpr = Pattern.compile("\\d{1,2}(\\s)?일");
    Matcher m = rexpr.matcher(text);
    if (m.find()) {
      String matchingString = m.group().trim();
      if (isNotFollowedByHu(text, matchingString)) {
        int dayIndx = matchingString.indexOf("일");
        if (dayIndx == -1) {
          dayIndx = matchingString.length();
        }
        int day = parseFirstNumber(matchingString.substring(0, dayIndx).trim());
        DateMatch dateMatch = new DateMatch();

        Calendar truncatedTime =
                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        truncatedTime.setTimeInMillis(System.currentTimeMillis());
        truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
        truncatedTime.set(Calendar.DAY_OF_MONTH, day);
        dateMatch.startIndex = text.indexOf(matchingString);
        dateMatch.endIndex = dateMatch.startIndex + matchingString.length();
        dateMatch.text = matchingString;
        dateMatch.startDate = truncatedTime;

        return dateMatch;
      } else {
        return parseInDays(text);
      }
    }

    return null;
  }

  private DateMatch parseKoreanFullDate(String text) {
    // A full Korean date with year, month and day. Integer.parseInt is used on each part because
    // the regex guarantees digits there, and the month is reduced by one for Calendar.MONTH.
    Pattern rexpr = Pattern.compile("\\d{4}(\\s)?년(\\s)?\\d{1,2}(\\s)?월(\\s)?\\d{1,2}(\\s)?일?");
    Matcher m = rexpr.matcher(text);
    if (m.find()) {
      String match = m.group().trim();
      int yearIndx = match.indexOf("년");
      int monthIndx = match.indexOf("월");
      int dayIndx = match.indexOf("일");
      if (dayIndx == -1) {
        dayIndx = match.length();
      }

      int year = Integer.parseInt(match.substring(0, yearIndx).trim());
      int month = Integer.parseInt(match.substring(yearIndx + 1, monthIndx).trim());
      int day = Integer.parseInt(match.substring(monthIndx + 1, dayIndx).trim());
      DateMatch dateMatch = new DateMatch();

      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
      truncatedTime.set(Calendar.YEAR, year);
      truncatedTime.set(Calendar.MONTH, month - 1);
      truncatedTime.set(Calendar.DAY_OF_MONTH, day);
      dateMatch.startIndex = text.indexOf(match);
      dateMatch.endIndex = dateMatch.startIndex + match.length();
      dateMatch.text = match;
      dateMatch.startDate = truncatedTime;
      return dateMatch;
    }

    return null;
  }

  // in 3 days
  private DateMatch parseInDays(String text) {
    // The number becomes a day offset from today with no startDate, so "after 10 days" gives 10;
    // Chinese, Japanese and other locales return null.
    String pattern = null;
    if (isKorean()) {
      pattern = "\\d{1,2}\\s?일\\s?후";
    } else if (isEnglish()) {
      pattern = "(in|after)\\s?\\d{1,2}\\s?days";
    } else if (isFrench()) {
      pattern = "(en|après)\\s?\\d{1,2}\\s?jours";
    } else if (isSpanish()) {
      pattern = "(en|después de)\\s?\\d{1,2}\\s?días";
    } else return null;

    Pattern rexpr = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String inDaysText = m.group();
      int indx = text.indexOf(inDaysText);
      int day = parseFirstNumber(inDaysText);
      DateMatch dateMatch = new DateMatch();
      dateMatch.text = text.substring(indx, indx + inDaysText.length());
      dateMatch.dayOffset = day;
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + dateMatch.text.length();

      return dateMatch;
    }

    return null;
  }

  // 2 days after tomorrow
  private DateMatch parseDaysAfterTomorrow(String text) {
    // The count is measured from tomorrow, so "2 days after tomorrow" gives an offset of 3.
    String pattern = null;
    if (isEnglish()) {
      pattern = "\\d{1,2}\\s?days\\s?after\\s?tomorrow";
    } else if (isFrench()) {
      pattern = "\\d{1,2}\\s?jours\\s?après\\s?demain";
    } else if (isSpanish()) {
      pattern = "\\d{1,2}\\s?días\\s?después de\\s?mañana";
    } else return null;

    Pattern rexpr = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String inDaysText = m.group();
      int indx = text.indexOf(inDaysText);
      int day = parseFirstNumber(inDaysText);
      DateMatch dateMatch = new DateMatch();
      dateMatch.text = text.substring(indx, indx + inDaysText.length());
      dateMatch.dayOffset = day + 1;
      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + dateMatch.text.length();

      return dateMatch;
    }

    return null;
  }

  private DateMatch parseDaysAfterTomorrowAny(String text) {
    // Korean uses its own word with optional leading words and a fixed offset of 3; English,
    // French and Spanish use the counted form, and all other locales get null.
    if (isKorean()) {
      Pattern rexpr = Pattern.compile("(^|\\s)(내일)?\\s?(모레)?\\s?글피($|\\s)", Pattern.CASE_INSENSITIVE);
      Matcher m = rexpr.matcher(text);

      if (m.find()) {
        String matchingString = m.group().trim();
        int index = text.indexOf(matchingString);
        DateMatch dateMatch = new DateMatch();
        dateMatch.text = text.substring(index, index + matchingString.length());
        dateMatch.dayOffset = 3;
        dateMatch.startIndex = index;
        dateMatch.endIndex = index + dateMatch.text.length();
        return dateMatch;
      }

      return null;
    }

    if (!isEnglish() && !isFrench() && !isSpanish()) {
      return null;
    }

    return parseDaysAfterTomorrow(text);
  }

  // until tomorrow
  private DateMatch parseUntilTomorrow(String text) {
    // The start is today and the end tomorrow as real dates, so without a time parseEvent makes an
    // all-day event covering both days. Other locales return null.
    if (isOtherLocale()) return null;

    String pattern = null;

    if (isEnglish()) {
      pattern = "(to|till|until|through|thru)\\s?" + context.getResources().getString(R.string.tomorrow).toLowerCase() + "($|\\s)";
    } else if (isKorean()) {
      pattern = "(^|\\s)" + context.getResources().getString(R.string.tomorrow).toLowerCase() + "\\s?(까지)";
    } else if (isFrench()) {
      pattern = "(à|jusqu'à)\\s?" + context.getResources().getString(R.string.tomorrow).toLowerCase() + "($|\\s)";
    } else if (isSpanish()) {
      pattern = "(hasta)\\s?" + context.getResources().getString(R.string.tomorrow).toLowerCase() + "($|\\s)";
    } else pattern = null;

    if (pattern == null) return null;

    Pattern rexpr = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = rexpr.matcher(text);

    if (m.find()) {
      String tomorrowText = m.group().trim();
      int indx = text.indexOf(tomorrowText);
      DateMatch dateMatch = new DateMatch();
      dateMatch.text = text.substring(indx, indx + tomorrowText.length());
      Calendar truncatedTime =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime.setTimeInMillis(System.currentTimeMillis());
      truncatedTime = JulianDayUtils.normalizeDay(truncatedTime);
      dateMatch.startDate = truncatedTime;

      Calendar truncatedTime2 =
              Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      truncatedTime2.setTimeInMillis(System.currentTimeMillis());
      truncatedTime2 = JulianDayUtils.normalizeDay(truncatedTime2);
      truncatedTime2.set(Calendar.DAY_OF_MONTH, truncatedTime2.get(Calendar.DAY_OF_MONTH) + 1);
      dateMatch.endDate = truncatedTime2;

      dateMatch.startIndex = indx;
      dateMatch.endIndex = indx + tomorrowText.length();
      return dateMatch;
    }

    return null;
  }

  private boolean isMorning(String text) {
    // Also refreshes amLabel; any morning word or am label in the text stops parseEvent's
    // afternoon guess for small hours.
    amLabel = DateUtils.getAMPMString(Calendar.AM).toLowerCase();
    String lowerText = text.toLowerCase();

    return lowerText.contains(amLabel)
            || lowerText.contains("am".toLowerCase())
            || lowerText.contains("새벽")
            || text.contains("아침")
            || lowerText.contains("morning".toLowerCase());
  }

  private int weekdayIndex(String match) {
    // Returns 0 when the name is not one of the full names, the same value as Sunday.
    for (int j = 0; j < 7; j++) {
      if (shortDayNames[j].equals(match)) {
        return dayNumbers[j];
      }
    }

    return 0;
  }

  public String buildOrdinalAlternation(Context context) {
    // Reloads the labels on every call, localizes the first four for the supported languages, and
    // joins all of them into one alternation group.
    ordinalLabels = context.getResources().getStringArray(R.array.ordinal_labels);

    if (!isOtherLocale()) {
      localizeOrdinalLabels();
    }

    int i = 0;
    int length = ordinalLabels.length;
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (; i < length; i++) {
      sb.append(ordinalLabels[i]);
      if (i < length - 1) {
        sb.append("|");
      }
    }
    sb.append(")");

    return sb.toString();
  }

  public String buildWordPattern(String weekdayString) {
    // Splits the phrase at spaces, or at no-break spaces when there are none, and joins the words
    // with optional whitespace, so "on day" becomes on\s?day\s? and also matches "onday"; a single
    // word comes back unchanged.
    String[] array;

    if (!weekdayString.contains(" ") && !weekdayString.contains("\u00A0")) {
      return weekdayString;
    }

    if (weekdayString.contains(" ")) {
      array = weekdayString.split(" ");
    } else {
      array = weekdayString.split("\u00A0");
    }

    int length = array.length;
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < length; i++) {
      if (!TextUtils.isEmpty(array[i])) {
        sb.append(array[i].trim());
        sb.append("\\s?");
      }
    }

    return sb.toString().trim();
  }

  private String buildByDayValue(String match) {
    // Weekdays are scanned Sunday to Saturday, so the codes come out in week order whatever order
    // the text uses, joined by commas; null when no day is named.
    StringBuilder byDay = null;
    for (int j = 0; j < 7; j++) {
      if (match.toLowerCase().indexOf(shortDayNames[j].toLowerCase()) != -1) {
        if (byDay == null) {
          byDay = new StringBuilder();
        }
        byDay.append(RecurrenceUtils.getDayCode(weekdayIndex(shortDayNames[j]) + 1));
        byDay.append(",");
      }
    }

    if (byDay == null) return null;

    if (byDay.toString().endsWith(",")) {
      return byDay.substring(0, byDay.toString().length() - 1);
    } else {
      return byDay.toString();
    }
  }

  public boolean hasTimeContext(String text, String timeStr) {
    // times with a separator or a meridiem marker need no context
    if (timeStr.contains(":")
            || timeStr.contains(".")
            || timeStr.contains("pm")
            || timeStr.contains("am")
            || timeStr.contains("a")
            || timeStr.contains("p")) return true;

    // Locales outside the four supported languages accept any bare number.
    if (isOtherLocale()) return true;

    String pattern = null;

    // English, French and Spanish need a preposition right before the number, and Korean needs a
    // particle or the end of text right after it; in English "gym at 6" passes while "buy 6 eggs"
    // does not.
    if (isKorean()) {
      pattern = timeStr + "($|\\s|시|분|부터|까지|에서|에|정각)";
    } else if (isEnglish()) {
      pattern = "(at|from|to|till|until|through|thru|@)\\s" + timeStr + "($|\\s)";
    } else if (isFrench()) {
      pattern = "(à partir de|de|jusqu'à|à)\\s" + timeStr + "($|\\s)";
    } else if (isSpanish()) {
      pattern = "(desde la|a la|hasta|hasta la)(s)?\\s" + timeStr + "($|\\s)";
    }

    if (pattern != null) {
      Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(text);
      if (m.find()) return true;
    }

    return false;
  }

  public AlertDialog createEditDialog(
          final Context context, final CalendarEvent cEvent, final int uuid) {
    final long startTime = cEvent.getBegin();
    final long endTime = cEvent.getEnd();

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

    final boolean isAllDay = cEvent.isAllday();
    builder.setTitle(context.getResources().getString(R.string.new_event_dialog_label));

    final LongPressAddView addView = new LongPressAddView(context);

    builder.setView(addView);

    final EditText contentEdit = (EditText) addView.findViewById(R.id.content);
    contentEdit.setText(cEvent.getTitle());

    TextView date = (TextView) addView.findViewById(R.id.date);

    builder.setPositiveButton(
            android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String calendarId = addView.getSelectedCalendarId();

                // Without a selected calendar the dialog just closes and nothing is saved.
                dialog.dismiss();
                if (calendarId != null) {
                  cEvent.setCalendarId(calendarId);
                  cEvent.setTitle(contentEdit.getText().toString());
                  saveEventQuickly(context, cEvent, uuid);
                }
              }
            });

    builder.setNegativeButton(
            android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });

    builder.setNeutralButtonText(
            context.getResources().getString(R.string.edit_event_label),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String calendarId = addView.getSelectedCalendarId();

                // The extra value passed to CalendarController is 16 for all-day events and 0
                // otherwise.
                long newExtraLong = isAllDay ? 16L : 0L;
                if (context instanceof QuickAddActivity) {
                  Intent event = new Intent(Intent.ACTION_VIEW);
                  event.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  event.setClass(context, EditEventActivity.class);
                  event.putExtra("beginTime", startTime);
                  event.putExtra("endTime", endTime);
                  event.putExtra("title", contentEdit.getText().toString());
                  event.putExtra("allDay", isAllDay);
                  event.putExtra("rrule", cEvent.getRecurrence());
                  context.startActivity(event);
                  ((QuickAddActivity) context).finish();
                } else {
                  CalendarController.getInstance(context)
                          .sendEventRequest(
                                  this,
                                  1L,
                                  -1L,
                                  startTime,
                                  endTime,
                                  -1,
                                  -1,
                                  newExtraLong,
                                  -1L,
                                  contentEdit.getText().toString(),
                                  calendarId,
                                  cEvent.getRecurrence());
                }
              }
            });

    final AlertDialog dialog = builder.create();
    // The view receives the created dialog so that it can act on it.
    addView.setDialog(dialog);

    date.setText(formatEvent(cEvent));

    dialog.setCanceledOnTouchOutside(true);
    // The watcher is attached after the initial setText, so it only runs on user edits, after
    // parseQuickAdd has shown the dialog; an empty title disables OK.
    contentEdit.addTextChangedListener(
            new TextWatcher() {
              @Override
              public void afterTextChanged(Editable s) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
              }

              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

    return dialog;
  }

  private String buildDayAlternation() {
    // Same output as buildShortDayAlternation: the seven full names in one capturing group.
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    int i = 0;
    for (; i < 7; i++) {
      sb.append(shortDayNames[i]);
      if (i != 6) sb.append("|");
    }
    sb.append(")");

    return sb.toString();
  }

  private String buildOptionalMonthAlternation() {
    // Full month names, December first, in an optional group; the names are inserted as regex text
    // without quoting.
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    int i = 11;
    for (; i >= 0; i--) {
      sb.append(shortMonthNames[i]);
      if (i != 0) sb.append("|");
    }
    sb.append(")?");

    return sb.toString();
  }

  private String buildMonthAlternation() {
    // Same as buildOptionalMonthAlternation, but the group is required.
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    int i = 11;
    for (; i >= 0; i--) {
      sb.append(shortMonthNames[i]);
      if (i != 0) sb.append("|");
    }
    sb.append(")");

    return sb.toString();
  }

  public String buildRecurrenceKeywordPattern(Context context) {
    // Gate pattern for parseEvent: the four frequency words, the singular interval phrases built
    // as in parseRecurrenceByPattern, and the yearly prefix followed by weekday names when that
    // prefix is not empty. It only decides whether parseRecurrence runs.
    StringBuilder sb = new StringBuilder();

    sb.append("(");

    sb.append(context.getResources().getString(R.string.daily));
    sb.append("|");
    sb.append(context.getResources().getString(R.string.weekly_plain));
    sb.append("|");
    sb.append(context.getResources().getString(R.string.monthly));

    sb.append("|");
    sb.append(context.getResources().getString(R.string.yearly_plain));

    String freqText;

    sb.append("|");
    freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_daily, 1);
    sb.append(
            "(^|\\s)"
                    + buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim())
                    + "\\s?"
                    + "(\\d{1,2})?"
                    + "\\s?"
                    + buildWordPattern(
                            freqText.substring(freqText.indexOf("%d") + 2).trim()));

    sb.append("|");
    freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_weekly, 1);
    sb.append(
            "(^|\\s)"
                    + buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim())
                    + "\\s?"
                    + "(\\d{1,2})?"
                    + "\\s?"
                    + buildWordPattern(
                            freqText.substring(freqText.indexOf("%d") + 2).trim()));

    sb.append("|");
    freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_monthly, 1);
    sb.append(
            "(^|\\s)"
                    + buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim())
                    + "\\s?"
                    + "(\\d{1,2})?"
                    + "\\s?"
                    + buildWordPattern(
                            freqText.substring(freqText.indexOf("%d") + 2).trim()));

    sb.append("|");
    freqText = context.getResources().getQuantityString(R.plurals.recurrence_interval_yearly, 1);
    String recurText =
            buildWordPattern(freqText.substring(0, freqText.indexOf("%d")).trim());
    sb.append(
            "(^|\\s)"
                    + recurText
                    + "\\s?"
                    + "(\\d{1,2})?"
                    + "\\s?"
                    + buildWordPattern(
                            freqText.substring(freqText.indexOf("%d") + 2).trim()));

    if (!TextUtils.isEmpty(recurText)) {
      sb.append("|");
      sb.append(recurText);
      sb.append("\\s?");
      sb.append(buildRecurrenceDaysPattern());
    }

    sb.append(")");

    return sb.toString();
  }

  private String buildRecurrenceDaysPattern() {
    // One required weekday name followed by 13 optional slots cycling from Sunday, each with an
    // optional comma (except the seventh) and optional space. The names after the first must run
    // in Sunday-to-Saturday order, wrapping at most once, so "friday, monday, wednesday" matches
    // whole.
    StringBuilder sb = new StringBuilder();
    int i = 0;

    sb.append(buildDayAlternation());
    for (int j = 0; j < 13; j++) {
      sb.append("(");
      sb.append(shortDayNames[i]);
      sb.append(")");
      sb.append("?");
      if (j != 6) sb.append(",?");
      i++;
      if (i > 6) i = 0;
      sb.append("\\s?");
    }

    return sb.toString();
  }

  public String formatEvent(CalendarEvent cEvent) {
    // Same summary rules as in saveEventQuickly, except that non-recurring timed events also show
    // the weekday; the 24-hour check uses the stored context.
    StringBuilder sb = new StringBuilder();
    int infoFlags;
    if (cEvent.isAllday()) {
      if (cEvent.getRecurrence() == null)
        infoFlags =
                DateUtils.FORMAT_UTC
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY;
      else infoFlags = DateUtils.FORMAT_UTC;
    } else {
      if (cEvent.getRecurrence() == null)
        infoFlags =
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_TIME;
      else infoFlags = DateUtils.FORMAT_SHOW_TIME;

      if (AppUtils.is24HourFormat(context))
          infoFlags |= DateUtils.FORMAT_24HOUR;
      else infoFlags |= DateUtils.FORMAT_12HOUR;
    }

    if (cEvent.getRecurrence() != null) {
      if (!cEvent.isAllday()) {
        sb.append(CalendarUtils.formatDateRange(context, cEvent.getBegin(), cEvent.getEnd(), infoFlags));
        sb.append(", ");
      }

      EventRecurrence eventRecurrence = RecurrenceUtils.parse(cEvent.getRecurrence());
      if (eventRecurrence == null) {
        eventRecurrence = new EventRecurrence();
      }
      eventRecurrence.setStartTime(cEvent.getBegin());

      StringBuilder sb2 = new StringBuilder();
      sb.append(RecurrenceFormatter.formatRepeatRule(context, sb2, eventRecurrence, cEvent.getTimezone()));
    } else {
      if (cEvent.isAllday()) {
        Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone(cEvent.getTimezone()));
        startTime.setTimeInMillis(cEvent.getBegin());
        int firstJulianDay = JulianDayUtils.getDayNumber(startTime);
        startTime.setTimeInMillis(cEvent.getEnd());
        int lastJulianDay = JulianDayUtils.getDayNumber(startTime);
        Calendar rangeStart = JulianDayUtils.toCalendar(firstJulianDay, "UTC");
        Calendar rangeEnd = JulianDayUtils.toCalendar(lastJulianDay, "UTC");
        long rangeBegin = rangeStart.getTimeInMillis();
        long rangeFinal = rangeEnd.getTimeInMillis();

        // One second is taken off the all-day end so the range stops before its end instant.
        sb.append(CalendarUtils.formatDateRange(context, rangeBegin, rangeFinal - DateUtils.SECOND_IN_MILLIS, infoFlags));
      } else {
        sb.append(CalendarUtils.formatDateRange(context, cEvent.getBegin(), cEvent.getEnd(), infoFlags));
      }
    }

    return sb.toString();
  }

  private String buildShortDayAlternation() {
    StringBuilder sb;
    sb = new StringBuilder();
    sb.append("(");
    int i = 0;
    for (; i < 7; i++) {
      sb.append(shortDayNames[i]);
      if (i != 6) sb.append("|");
    }
    sb.append(")");

    return sb.toString();
  }

  public CalendarEvent parseQuickAdd(
      final Context context, String text, int uuid, String timeZoneId, boolean displayDialog) {
    CalendarEvent cEvent;
    if (lastLocale == null) {
      lastLocale = Locale.getDefault().toString();

      localeChanged = true;
    } else {
      boolean equals = TextUtils.equals(Locale.getDefault().toString(), lastLocale);
      if (!equals) {
        lastLocale = Locale.getDefault().toString();

        localeChanged = true;
      } else {
        localeChanged = false;
      }
    }

    if (timeZoneId == null) timeZoneId = Time.getCurrentTimezone();
    cEvent = parseEvent(context, text, uuid, timeZoneId);

    if (cEvent != null) {
      if (!displayDialog) return saveEventQuickly(context, cEvent, uuid);
      else {
        final AlertDialog dialog = createEditDialog(context, cEvent, uuid);
        dialog.show();
        // The OK button is changed only after show, since the dialog creates its buttons then.
        boolean enabled = cEvent.getTitle() != null;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissing the dialog in any way finishes QuickAddActivity, so the quick-add
                    // screen does not stay behind.
                    if (context instanceof QuickAddActivity) {
                      ((QuickAddActivity) context).finish();
                    }
                  }
                });
      }
    }

    return null;
  }

  public class RecurrenceMatch {
    /**
     * rrule holds the joined rule parts; text is the phrase parseEvent cuts from the title, and
     * removedTexts lists extra pieces to cut; recurrence is filled in parseEvent from rrule.
     */
    String rrule;
    int startIndex;
    int endIndex;
    String text;
    EventRecurrence recurrence;
    List<String> removedTexts;
  }

  public class DateMatch {
    /**
     * A relative match sets only dayOffset, counted from today, and leaves startDate null; an
     * absolute match sets startDate and, for ranges, endDate. startIndex and endIndex mark the
     * span time matchers must avoid, and nextWeekText holds extra wording to strip.
     */
    public String text;
    public int dayOffset;
    public String nextWeekText;
    public Calendar startDate;
    public Calendar endDate;
    public int startIndex = 0;
    public int endIndex = 0;
  }

  public class TimeMatch {
    /**
     * Hours and minutes are kept as text and read with parseFirstNumber in parseEvent, so prefixes
     * and blanks are tolerated. matchedTexts holds up to two pieces to cut from the title; isPm
     * says the hour was already moved to the afternoon; and pmMarker or amMarker is the marker to
     * cut.
     */
    public String startHour;
    public String startMinute;
    public int startIndex;
    public String endHour;
    public String endMinute;
    public int endIndex;
    public String[] matchedTexts;
    public boolean isPm;
    public String pmMarker;
    public String amMarker;
  }

  public class MonthMatch {
    /**
     * monthName is null when no month name was found, and month is then the caller's default.
     */
    String monthName;
    int month;
  }

  public class GroupMatch {
    /**
     * One weekday name found by parseWeekdayMatches, with its Sunday-based index and its span in
     * the text.
     */
    public int dayOfWeek;
    public String text;
    public int startIndex;
    public int endIndex;
  }
}
