package com.sun.vda.cli.vdaadm;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility things for command handlers
 */
public class Utilities {
    private static final int DIGIT_PRECISION = 1;
    private static final int SECONDS_IN_MINUTE = 60;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int SECONDS_IN_HOUR = MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
    private static final long BYTES_IN_KB = 1024;
    private static final long BYTES_IN_MB = BYTES_IN_KB*BYTES_IN_KB;
    private static final long BYTES_IN_GB = BYTES_IN_MB*BYTES_IN_KB;


    /**
     * Picks the largest unit the value strictly exceeds, with KB as the input unit. Exactly 1024
     * KB stays "1024 KB", 1025 KB becomes "1.0 MB", and negative values always print in KB.
     */
    public static String getHumanReadableSizeFromKbytes(long k) {
        String s = "";

        // BYTES_IN_GB is compared against kilobytes here, so this threshold means 1024^3 KB, which
        // is one terabyte.
        if (k > BYTES_IN_GB) {
            s = getTerabytes(k);
        } else if (k > BYTES_IN_MB) {
            s = getGigabytes(k);
        } else if (k > BYTES_IN_KB) {
            s = getMegabytes(k);
        } else {
            s = Long.toString(k) + " KB";
        }

        return s;
    }

    public static String getHumanReadableSizeFromMHz(long m) {

        String s = "";

        // This uses a decimal threshold rather than 1024. Exactly 1000 prints "1000 MHz", and 1500
        // prints "1.5 GHz".
        if (m > 1000) {
            s = getGigaHertz(m);
        } else {
            s = Long.toString(m) + " MHz";
        }
        return s;
    }

    public static String getHumanReadableSizeFromBytes(long s) {
        // Integer division drops anything under a whole kilobyte, so 1500 bytes prints as "1 KB".
        return getHumanReadableSizeFromKbytes(s/1024);
    }

    /**
     * Uses the localised number format for formatting strings. If
     * using a decimal system is it is assumed to be base 1024.
     * @param kilobytes
     * @return String representation of the string
     */
    public static String getMegabytes(long kilobytes) {

        // For example, 1536 KB gives 1.5, which prints as "1.5 MB".
        double mbytes  = (double)kilobytes/(double)BYTES_IN_KB;

        // The default-locale format sets the decimal and grouping separators, so the same value
        // can print as "1,5 MB".
        NumberFormat printer = NumberFormat.getInstance();
        // Setting both minimum and maximum to the same value always gives exactly one fraction
        // digit, so 2.0 is printed as "2.0".
        printer.setMinimumFractionDigits(DIGIT_PRECISION);
        printer.setMaximumFractionDigits(DIGIT_PRECISION);
        StringBuffer buffer = new StringBuffer();
        buffer.append(printer.format(mbytes));
        buffer.append(" MB");
        return buffer.toString();
    }


    /**
     * Uses the localised number format for formatting strings. If
     * using a decimal system is it is assumed to be base 1024.
     * @param kilobytes
     * @return String representation of the string
     */
    public static String getGigabytes(long kilobytes) {

        // The first division is on longs, so the value is cut to whole megabytes before the
        // floating-point step. 3 * 1024 * 1024 + 512 KB gives "3.0 GB".
        double gbytes  = kilobytes/BYTES_IN_KB/(double)BYTES_IN_KB;

        NumberFormat printer = NumberFormat.getInstance();
        printer.setMinimumFractionDigits(DIGIT_PRECISION);
        printer.setMaximumFractionDigits(DIGIT_PRECISION);
        StringBuffer buffer = new StringBuffer();
        buffer.append(printer.format(gbytes));
        buffer.append(" GB");
        return buffer.toString();
    }

    /**
     * Uses the localised number format for formatting strings. If
     * using a decimal system is it is assumed to be base 1024.
     * @param kilobytes
     * @return String representation of the string
     */
    public static String getTerabytes(long kilobytes) {

        // The value is cut to whole megabytes first, then scaled twice. 1610612736 KB (1.5 *
        // 1024^3) gives "1.5 TB".
        double gbytes  = kilobytes/BYTES_IN_KB/(double)BYTES_IN_KB/(double)BYTES_IN_KB;

        NumberFormat printer = NumberFormat.getInstance();
        printer.setMinimumFractionDigits(DIGIT_PRECISION);
        printer.setMaximumFractionDigits(DIGIT_PRECISION);
        StringBuffer buffer = new StringBuffer();
        buffer.append(printer.format(gbytes));
        buffer.append(" TB");
        return buffer.toString();
    }

    /**
     * Formats a count of seconds as hh:mm:ss. Hours do not wrap, so 3725 gives "01:02:05" and
     * 90000 gives "25:00:00".
     */
    public static String secondsToString(String secondsText) {
        // This stays 0 when the text is null or not an int, so such input gives "00:00:00".
        Integer seconds = 0;

        try {
            seconds = Integer.parseInt(secondsText);
        } catch(NumberFormatException e) {}

        int secs = seconds.intValue() % SECONDS_IN_MINUTE;
        int mins = seconds.intValue() / SECONDS_IN_MINUTE % MINUTES_IN_HOUR;
        int hrs = seconds.intValue() / SECONDS_IN_HOUR;
        return String.format("%02d:%02d:%02d", hrs,mins,secs);
    }


    public static String getGigaHertz(long mhz) {

        double gHertz  = (double)mhz/(double)1000;

        NumberFormat printer = NumberFormat.getInstance();
        printer.setMinimumFractionDigits(DIGIT_PRECISION);
        printer.setMaximumFractionDigits(DIGIT_PRECISION);
        StringBuffer buffer = new StringBuffer();
        buffer.append(printer.format(gHertz));
        buffer.append(" GHz");
        return buffer.toString();
    }

    /**
     * Converts a long from bytes to Gigbytes (within rounding).
     * @param b - a long in bytes
     * @return b in gigabytes
     */
    public static long byteToGigabyte(long b) {
        // Truncates, so 1.5 GB worth of bytes returns 1.
        return b/BYTES_IN_GB;
    }

    /**
     * Converts a long from gigabytes to bytes.
     * @param g a long in gigabytes
     * @return  - g in bytes
     */
    public static long gigabyteToByte(long g) {
        // No range check is made. Any g of 2^33 or more overflows the long and wraps.
        return g*BYTES_IN_GB;
    }

    /**
     * Converts a long from bytes to megabytes (within rounding).
     * @param m A long in bytes
     * @return m in megabytes
     */
    public static long byteToMegabyte(long m) {
        // Truncates, so anything under a whole megabyte is lost.
        return m/BYTES_IN_MB;
    }

    /**
     * Converts a long from megabytes to bytes.
     * @param m A long in megabytes
     * @return m in bytes
     */
    public static long megabyteToByte(long m) {
        // No range check is made. Any m of 2^43 or more overflows the long and wraps.
        return m*BYTES_IN_MB;
    }

    /**
     * Gets the value of the specified attribute from the certificate.
     * A certificate is in the form "CN=203.0.113.1, CN=203.0.113.2" etc.
     * @param s - the certificate.
     * @param attribute The attrubute to get. Can be any of the X509 * attributes but really only makes sense for one occurance of the attribute.
     *     <p>
     *     Examples are C,O,L,CN etc.
     * @return attribute value
     */
    public static String getAttributeFromCertificate(
        String s, String attribute) {
        // The value runs from just after the attribute to the next "=", and that span still holds
        // the name of the following attribute. For "CN=h, O=Org, L=Town" with "O=", the span is
        // "Org, L".
        int index = s.indexOf(attribute);
        if (index == -1) {
            return "";
        }
        index += attribute.length();
        int end = s.indexOf("=", index);
        if (end == -1) {
            // When no "=" follows, the attribute is the last one, so the value runs to the end of
            // the string.
            end = s.length();
        }
        String o = s.substring(index, end);
        // Cutting at the last comma drops the trailing ", L" and leaves "Org".
        int last = o.lastIndexOf(",");
        if (last > 0) {
            o = o.substring(0, last);
        }
        // enclosed in double quotes so strip them
        if (o.startsWith("\"") && o.endsWith("\"")) {
            o = o.substring(1, o.length() -1);
        }
        return o;
    }

    /**
     * Gets the company (or 'O' parameter) that this certificate was issued for.
     * @param s X509Certificate subject
     * @return the company (or 'O' attribute) from the certificate
     */
    public static String getCompanyFromCertificate(String s) {
        return getAttributeFromCertificate(s, "O=");
    }

    /**
     * Gets the 'L', or city parameter that this certificate was issued for.
     * @param s X509Certificate subject name
     * @return the city
     */
    public static String getCityFromCertificate(String s) {
        return getAttributeFromCertificate(s, "L=");
    }

    /**
     * Gets the state (or 'ST' attribute) for the certificate.
     * @param s - X509Certificate subject
     * @return The state from the certificate
     */
    public static String getStateFromCertificate(String s) {
        return getAttributeFromCertificate(s, "ST=");
    }

    /**
     * Gets the country (or 'C' attribute) for the certificate.
     * @param s - X509Certificate subject
     * @return The country from the certificate
     */
    public static String getCountryFromCertificate(String s) {
        return getAttributeFromCertificate(s, "C=");
    }

    /**
     * Joins elements of the collection into a delimiter separated string.
     * @param list Collection to join.
     * @param delim String that separates elements
     * @return Java string object.
     */
    public static <T> String join(Collection<T> list, String delim) {

        // Both a null and an empty collection give "".
        if (list != null && list.isEmpty() == false) {
            Iterator<T> iter = list.iterator();

            StringBuffer buffer = new StringBuffer();

            // Writing the first element before the loop puts delimiters only between elements. A
            // null element throws NullPointerException.
            buffer.append(iter.next().toString());

            while (iter.hasNext()) {
                buffer.append(delim).append(iter.next().toString());
            }

            return  buffer.toString();

        }

        return "";
    }

    /**
     * Utility methods
     * @param properties Map of a desktop key<-->value properties.
     * @return true if virtual center desktop, false otherwise.
     */
    public static boolean isVC(Map<String, Object> properties) {
        // A missing key gives null, which gives false. A value that is not a String throws
        // ClassCastException.
        return isVC((String)
            properties.get("desktopProviderType"));
    }

    /**
     * Utility method.
     * @param properties Map of desktop key<-->value properties.
     * @return true if VirtualBox desktop, false otherwise.
     */
    public static boolean isVB(Map<String, Object> properties) {
        return isVB((String)
            properties.get("desktopProviderType"));
    }

    /**
     * Utility method.
     * @param properties Map of desktop key <--> value properties.
     * @return true if HyperV desktop.
     */
    public static boolean isHV(Map<String, Object> properties) {
        return isHV((String)
            properties.get("desktopProviderType"));
    }

    /**
     * Utility methods
     * @param properties Map of desktop propery key <--> value pairs.
     * @return true if TS desktop, false if not.
     */
    public static boolean isTS(Map<String, Object> properties) {
        return isTS((String)
            properties.get("desktopProviderType"));
    }

    /**
     * Checks if this is a VirtualCenter Provider or not.
     * @param providerType provides type if entity could be cast to a
     * ImmutableProviderProperties entity.
     * @return true if provider is virtual center, false if not.
     */
    public static boolean isVC(String providerType) {
        return "VCDesktopProvider".equals(providerType);
    }

    /**
     * Checks if this is a VirtualBox desktop provider or not.
     *
     * @param providerType String representation of provider.
     * @return true if provider is VirtualBox, false if not.
     */
    public static boolean isVB(String providerType) {
        return "VBDesktopProvider".equals(providerType);
    }

    /**
     * Checks if entity is a HyperV provider.
     *
     * @param providerType: String representation of provider.
     * @return true if provider is HyperV, false if not.
     */
    public static boolean isHV(String providerType) {
        return "HVDesktopProvider".equals(providerType);
    }

    /**
     * Checks if entity is a TS provider.
     * @param providerType String representation of provider.
     * @return true if entity is a TS doesktop provider, false if not.
     */
    public static boolean isTS(String providerType) {
        return "TSDesktopProvider".equals(providerType);
    }

    /**
     * Quick utility to determine if a string can be
     * cast to an integer.
     * @return true if string can be cast, false otherwise.
     */
    public static boolean isInteger(String s) {
        // Null, non-numeric text and values outside the int range all return false.
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

}
