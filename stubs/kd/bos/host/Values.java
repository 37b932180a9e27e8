// Stand-in for the platform's value conversions: how stored values convert, compare and print.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    /** A reference stands for its id and a localized text for its value. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** A missing or empty value reads as 0, as a number field of a loaded row does. */
    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        return toBigDecimal(v).longValue();
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static boolean isDateText(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    }

    public static String formatDate(Date d) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    public static String toText(Object v) {
        v = v instanceof LocaleString ? plain(v) : v;
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(plain(v));
    }

    private static BigDecimal numberOrNull(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v);
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** Equality as filters see it: numbers by value, a null equal to 0, false or an empty text. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || Boolean.FALSE.equals(other) || "".equals(other)
                    || (numberOrNull(other) != null && numberOrNull(other).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        return compare(a, b) == 0;
    }

    /** Order as filters and sorting see it: numbers by value (null as 0), dates by time, else text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal na = a == null ? BigDecimal.ZERO : numberOrNull(a);
        BigDecimal nb = b == null ? BigDecimal.ZERO : numberOrNull(b);
        if (na != null && nb != null && (a != null || b != null)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null ? (db == null ? 0 : -1) : db == null ? 1 : da.compareTo(db);
        }
        String sa = a == null ? "" : toText(a);
        String sb = b == null ? "" : toText(b);
        return sa.compareTo(sb);
    }
}
