/*
 * Parses date strings against a fixed list of patterns and works out the current yearly cycle
 * between a begin date and an expire date. getCurrentPeriod does the cycle arithmetic on LocalDate
 * values in the system default zone. getCurrentSubScriptionDate and getCurrentSubscriptionDateStr
 * both wrap it, returning the two bounds either as midnight Date values or as yyyy-MM-dd strings,
 * each under its own map keys. Every method builds its own formatter, so no formatter state is
 * shared between calls.
 */
package kd.ai.cvp.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：时间处理工具类
 */
public class DateUtils {

    private static String PATTERN_YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * Tried in this order, and date-only patterns come before those with a time, so
     * parseFormatedDate must also check that the whole input was consumed.
     */
    private static String[] PATTERNS = new String[]{
            "yyyy-MM-dd",
            "yyyyMMdd",
            "yyyy/MM/dd",
            "yyyy年MM月dd日",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy年MM月dd日 HH:mm:ss",
            "yyyy年MM月dd日 HH时mm分ss秒"
    };

    /**
     * 把1个字符串转换为 时间。
     */
    public static Date parseFormatedDate(String inputDate) {
        // A new instance per call keeps SimpleDateFormat's mutable state away from concurrent
        // callers; the loop reuses it for each pattern through applyPattern.
        SimpleDateFormat df = new SimpleDateFormat();
        for (String pattern : PATTERNS) {
            df.applyPattern(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over into the next year.
            df.setLenient(false);
            // A fresh position is needed for each pattern because a partial match by the previous
            // pattern has already advanced the index.
            ParsePosition pos = new ParsePosition(0);
            // 从字符串的开始解析，须解析完整个字符串，以免日期格式只取前缀而丢掉时间。
            Date date = df.parse(inputDate, pos);
            // For example, a 19-character value with a time matches yyyy-MM-dd only up to index
            // 10, so the loop falls through to yyyy-MM-dd HH:mm:ss; when no pattern covers the
            // full text, null is returned.
            if (null != date && pos.getIndex() == inputDate.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * 按 yyyy-MM-dd 格式转换时间
     */
    public static String dateToStringByYYYY_MM_DD(Date date){
        // Formats in the JVM default time zone and drops any time of day.
        SimpleDateFormat sf = new SimpleDateFormat(PATTERN_YYYY_MM_DD);
        return sf.format(date);
    }

    /**
     * 获取当前周期时间
     * @param beginDate  周期的开始日期
     * @param expireDate 周期的截止日期
     * @return LocalDate(返回开始时间和截止日期)
     */
    public static Map<String, LocalDate> getCurrentPeriod(Date beginDate, Date expireDate) {
        Map<String, LocalDate> map = new HashMap<>();
        LocalDate beginLocalDate = getLocalDateByDate(beginDate);
        LocalDate expireLocalDate = getLocalDateByDate(expireDate);
        LocalDate nowLocalDate = getLocalDateByDate(new Date());
        LocalDate beforeLocale = null;
        LocalDate expireLocale = null;
        // 1. 计算当前时间距离截止时间：年、月、日
        Period between = Period.between(nowLocalDate, expireLocalDate);
        int years = between.getYears();
        int months = between.getMonths();
        int days = between.getDays();
        // 2. 根据距离结算日期年数，计算最近的结算日期
        LocalDate nearlyLocalDate = expireLocalDate.minusYears(years);
        // 3. 判断当前是否处于周期的开始时间
        if(months == 0 && days == 0){// 处于开始时间
            beforeLocale  = nearlyLocalDate;
            expireLocale  = nearlyLocalDate.plusYears(1);
        }else{// 处于周期内部
            LocalDate beginLocale = nearlyLocalDate.minusYears(1);
            // The first cycle is clipped to the real begin date when the begin date is not a whole
            // number of years before the boundary.
            if(beginLocale.isBefore(beginLocalDate)){
                beforeLocale = beginLocalDate;
            }else{
                beforeLocale = beginLocale;
            }
            expireLocale  = nearlyLocalDate;
        }
        // getCurrentSubScriptionDate and getCurrentSubscriptionDateStr read these two keys.
        map.put("beginLocalDate",beforeLocale);
        map.put("expireLocalDate",expireLocale);
        return map;
    }

    /**
     * 获取当前周期的时间
     * @param beginDate  周期的开始日期
     * @param expireDate 周期的截止日期
     * @return Date(返回开始时间和截止日期)
     */
    public static Map<String, Date> getCurrentSubScriptionDate(Date beginDate, Date expireDate) {
        Map<String, Date> resultMap = new HashMap<>();
        // 1. 获取当前周期的时间，返回为LocalDate
        Map<String, LocalDate> currentPeriod = getCurrentPeriod(beginDate, expireDate);
        LocalDate currentBeginLocalDate = currentPeriod.get("beginLocalDate");
        LocalDate currentExpireLocalDate = currentPeriod.get("expireLocalDate");
        if(currentBeginLocalDate == null || currentExpireLocalDate == null){
            return resultMap;
        }
        // Both bounds become midnight at the start of their day in the system default zone.
        ZoneId zone = ZoneId.systemDefault();
        Instant beginInstant = currentBeginLocalDate.atStartOfDay().atZone(zone).toInstant();
        Instant expireInstant = currentExpireLocalDate.atStartOfDay().atZone(zone).toInstant();
        resultMap.put("beginDate",Date.from(beginInstant));
        resultMap.put("expireDate",Date.from(expireInstant));
        return resultMap;
    }

    /**
     * 将Date类型转换为LocaleDate类型
     */
    private static LocalDate getLocalDateByDate(Date date) {
        // Converts in the system default zone and discards the time of day, so any instant within
        // a day maps to the same LocalDate.
        ZoneId zoneId = ZoneId.systemDefault();
        Instant instant = date.toInstant();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zoneId);
        return localDateTime.toLocalDate();
    }

    /**
     * 获取当前周期的开始和结束时间的字符串
     * @param beginDate  周期的开始日期
     * @param expireDate 周期的截止日期
     * @return String(返回开始时间和截止日期，格式 yyyy-MM-dd)
     */
    public static Map<String, String> getCurrentSubscriptionDateStr(Date beginDate, Date expireDate) {
        Map<String, String> resultMap = new HashMap<>();
        // 1. 获取当前周期的时间，返回为LocalDate
        Map<String, LocalDate> currentPeriod = getCurrentPeriod(beginDate, expireDate);
        LocalDate currentBeginLocalDate = currentPeriod.get("beginLocalDate");
        LocalDate currentExpireLocalDate = currentPeriod.get("expireLocalDate");
        if(currentBeginLocalDate == null || currentExpireLocalDate == null){
            return resultMap;
        }
        // The keys beginTimeStr and expireStr differ from the Date-based variant's keys.
        DateTimeFormatter df = DateTimeFormatter.ofPattern(PATTERN_YYYY_MM_DD);
        String currentBeginStr = currentBeginLocalDate.format(df);
        String currentExpireStr = currentExpireLocalDate.format(df);
        resultMap.put("beginTimeStr",currentBeginStr);
        resultMap.put("expireStr",currentExpireStr);
        return resultMap;
    }

}
