/*
 * Static checks on command-line input that return normally when a value is acceptable and throw
 * ServiceException otherwise, with most error texts looked up by key in the CLI message bundle.
 * Some checks accept only a fixed set of literal values and others check numeric ranges.
 * validateRedirections sends each entry, by its prefix, to a private checker, and the comport and
 * disk checkers share validateRedirectionNameValue for comma-separated name=value lists. Callers
 * pass a message key for most checks, but validateName uses its argument directly as the exception
 * text.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.cli.framework.Property;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.service.api.ServiceException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This validator class does parameter checking on user input.
 * It throws a ServiceException if the validation fails.
 */

class Validator {

    /**
     * Shared message source for the CLI bundle; every keyed error text in this class is resolved
     * through it.
     */
    private static final Message SMESSAGE =
        new Message(VdaadmCommand.CLI_BUNDLE);

    /**
     * name must be non-null; any slash, backslash or percent sign rejects it, and errorMessage
     * becomes the exception text as-is rather than being looked up as a bundle key.
     */
    static void validateName(String name, String errorMessage)
        throws ServiceException {
        if (name.contains("/") || name.contains("\\") || name.contains("%")) {
            throw new ServiceException(errorMessage);
        }
    }

    static void validatePoolSizes(int preferred, int free, int max)
        throws ServiceException {

        // A negative preferred or free size is taken as not given and skips every check, so (-1,
        // 5, 2) passes even though max is below free.
        if (preferred < 0 || free < 0) {
            return;
        }

        // max is checked only against preferred; a max of 0 passes when preferred is also 0.
        if (max < preferred) {
            throw new ServiceException(
                SMESSAGE.get("invalid_pool_max_pref"));
        }

        // free may use at most the headroom above preferred: with preferred 3 and max 10, free may
        // be up to 7, and 8 fails.
        if (free > (max - preferred)) {
            throw new ServiceException(
               SMESSAGE.get("invalid_pool_free_max_minus_pref"));
        }
    }

    static void validatePort(int port) throws ServiceException {

        // Accepts 0 through 65535 inclusive, the full 16-bit port range.
        if (port < 0 || port > 65535) {
            throw new ServiceException(
                SMESSAGE.get("invalid_port"));
        }
    }

    static void validateColourDepth(String colourDepth)
        throws ServiceException {

        // Null or non-numeric text makes valueOf throw NumberFormatException, and an unlisted
        // depth throws a plain Exception below; the catch turns both into the same
        // invalid_colour_depth error quoting the raw input.
        try {
            int depth = Integer.valueOf(colourDepth);

            if ((depth != 8) && (depth != 15) && (depth != 16) &&
                (depth != 24) && (depth != 32)) {
                throw new Exception();
            }
        } catch(Exception e) {
            throw new ServiceException(
                SMESSAGE.get(
                "invalid_colour_depth", colourDepth));
        }
    }

    /**
     * A null or empty list passes; each entry must exactly match, case-sensitively, one of the six
     * attribute names, and the first unknown entry stops the loop with an error naming it.
     */
    static void validateWindowAttrs(List<String> attrs)
        throws ServiceException {

        if (attrs == null) {
            return;
        }
        if (attrs.isEmpty() == true) {
            return;
        }

        Iterator i = attrs.iterator();
        while (i.hasNext() == true) {
            String a = (String)i.next();

            if ("wallpaper".equals(a) == true) {
                continue;
            }
            if ("fullwindowdrag".equals(a) == true) {
                continue;
            }
            if ("menuanimations".equals(a) == true) {
                continue;
            }
            if ("theming".equals(a) == true) {
                continue;
            }
            if ("cursorshadow".equals(a) == true) {
                continue;
            }
            if ("cursorsettings".equals(a) == true) {
                continue;
            }

            throw new ServiceException(
                SMESSAGE.get(
                "invalid_window_attr", a));
        }
    }

    static void validateKeyboard(String keyboard)
        throws ServiceException {

        // Null means no keyboard was given and passes; otherwise only the three exact layout
        // strings below pass.
        if (keyboard == null) {
            return;
        }
        if (keyboard.equals("sun(type6)") == true) {
            return;
        }
        if (keyboard.equals("sun(type6jp)") == true) {
            return;
        }
        if (keyboard.equals("sun(kr)") == true) {
            return;
        }

        throw new ServiceException(
            SMESSAGE.get(
            "invalid_keyboard", keyboard));
    }

    /**
     * Null or empty lists pass; each entry is judged only by its prefix, so "disk:home=/tmp" goes
     * to validateDisk and passes, while "floppy:a" fails here with invalid_redirection.
     */
    static void validateRedirections(List<String> redirections)
        throws ServiceException {

        if (redirections == null) {
            return;
        }
        if (redirections.isEmpty() == true) {
            return;
        }

        Iterator i = redirections.iterator();
        while (i.hasNext() == true) {
            String redirection = (String)i.next();

            if (redirection.startsWith("comport:") == true) {
                validateComport(redirection);
            } else if (redirection.startsWith("disk:") == true) {
                validateDisk(redirection);
            } else if (redirection.startsWith("printer:") == true) {
                validatePrinter(redirection);
            } else if (redirection.startsWith("sound:") == true) {
                validateSound(redirection);
            } else if (redirection.startsWith("scard:") == true) {
                validateScard(redirection);
            } else if (redirection.startsWith("usb:") == true) {
                validateUsb(redirection);
            } else {
                throw new ServiceException(
                    SMESSAGE.get(
                    "invalid_redirection", redirection));
            }
        }
    }

    /**
     * Exactly one of the four lowercase values passes; null fails too, because equals on a literal
     * with null is false, and the message then quotes null.
     */
    static void validateCardRemoved(String cardRemovedValue)
        throws ServiceException {

        if ("ignore".equals(cardRemovedValue) == true) {
            return;
        }
        if ("recycle".equals(cardRemovedValue) == true) {
            return;
        }
        if ("suspend".equals(cardRemovedValue) == true) {
            return;
        }
        if ("shutdown".equals(cardRemovedValue) == true) {
            return;
        }

        throw new ServiceException(
            SMESSAGE.get(
            "invalid_card_removed", cardRemovedValue));
    }

    /**
     * Only properties that carry values are checked: a name outside desiredPropNames passes when
     * its value list is null. errorMsgKey is a bundle key filled with the offending name; props
     * and desiredPropNames must be non-null.
     */
    static void validateProps(List<Property> props,
        Set<String> desiredPropNames, String errorMsgKey)
        throws ServiceException {

        Iterator i = props.iterator();
        while (i.hasNext() == true) {
            Property p = (Property)i.next();

            String hkey = p.getName();
            List hvalues = p.getValues();

            if (desiredPropNames.contains(hkey) == false
                && hvalues != null) {
                throw new ServiceException(
                    SMESSAGE.get(
                    errorMsgKey, hkey));
            }
        }
    }

    private static void validateComport(String redirection)
        throws ServiceException {

        // Only the text after the prefix is checked, so "comport:" alone leaves an empty string
        // that the shared check rejects.
        String nvpString =
            redirection.substring("comport:".length());
        validateRedirectionNameValue(nvpString,
            "invalid_redirection_comport");
    }

    private static void validateDisk(String redirection)
        throws ServiceException {

        String nvpString =
            redirection.substring("disk:".length());
        validateRedirectionNameValue(nvpString,
            "invalid_redirection_disk");
    }

    private static void validatePrinter(String redirection)
        throws ServiceException {

        String printerString =
            redirection.substring("printer:".length());
        // Any non-empty text after "printer:" passes; unlike the sound, scard and usb errors, this
        // message quotes the whole redirection, prefix included.
        if (printerString.length() == 0) {
            throw new ServiceException(
                SMESSAGE.get(
                "invalid_redirection_printer", redirection));
        }
    }

    private static void validateSound(String redirection)
        throws ServiceException {

        String soundString =
            redirection.substring("sound:".length());
        // Matching is exact and case-sensitive, so "sound:LOW" fails.
        if (soundString.equals("low") == true) {
            return;
        }
        if (soundString.equals("high") == true) {
            return;
        }
        if (soundString.equals("off") == true) {
            return;
        }

        throw new ServiceException(
            SMESSAGE.get(
            "invalid_redirection_sound", soundString));
    }

    private static void validateScard(String redirection)
        throws ServiceException {

        String scardString =
            redirection.substring("scard:".length());
        // "on" is the only accepted value; "off" or an empty remainder fails.
        if (scardString.equals("on") == true) {
            return;
        }

        throw new ServiceException(
            SMESSAGE.get(
            "invalid_redirection_scard", scardString));

    }

    private static void validateUsb(String redirection)
        throws ServiceException {

        String usbString =
            redirection.substring("usb:".length());
        // Same rule as validateScard: only "usb:on" passes.
        if (usbString.equals("on") == true) {
            return;
        }

        throw new ServiceException(
            SMESSAGE.get(
            "invalid_redirection_usb", usbString));

    }

    private static void validateRedirectionNameValue(String nameValue,
        String errorMessage)
        throws ServiceException {

        // An empty list fails outright; the message key comes from the caller and is filled with
        // the list text.
        if (nameValue.length() == 0) {
            throw new ServiceException(
                SMESSAGE.get(
                errorMessage, nameValue));
        }

        // The list is split on commas; StringTokenizer skips empty pieces, so a doubled or
        // trailing comma adds no entry to check.
        StringTokenizer commaTokens =
            new StringTokenizer(nameValue, ",");
        while (commaTokens.hasMoreTokens() == true) {
            String nvpString = commaTokens.nextToken();
            StringTokenizer nvpTokens =
                new StringTokenizer(nvpString, "=");
            // StringTokenizer drops empty tokens, so a piece passes only with one '=' and text on
            // both sides: "a=b" gives 2 tokens and passes, while "a=b=c" gives 3 and "a=" or "=b"
            // give 1, and all of these fail.
            if (nvpTokens.countTokens() != 2) {
                throw new ServiceException(
                    SMESSAGE.get(
                    errorMessage, nameValue));
            }
        }
    }

    static void validateMemory(int m, String errorMessage)
        throws ServiceException {

        // Accepts 0 to 10000 inclusive; the error uses the caller's bundle key with no arguments.
        if (m < 0) {
            throw new ServiceException(
                SMESSAGE.get(errorMessage));
        }

        if (m > 10000) {
            throw new ServiceException(
                SMESSAGE.get(errorMessage));
        }
    }

    static void validateYesOrNo(String yesOrNo, String errorMessage)
        throws ServiceException {
        // Case-insensitive, so "YES" and "no" pass; null and any other text fail.
        if (!"Yes".equalsIgnoreCase(yesOrNo)) {
            if (!"No".equalsIgnoreCase(yesOrNo)) {
                throw new ServiceException(
                    SMESSAGE.get(errorMessage));
            }
        }
    }

    static void validateAvailableRunningDesktops(int running, int min,
        String errorMessage)
        throws ServiceException {

        // running must lie between 0 and min inclusive: with min 4, values 0 to 4 pass and 5
        // fails.
        if (running < 0 || running > min) {
            throw new ServiceException(
                SMESSAGE.get(errorMessage));
        }
    }

    static void validateNetworks(List<String> networks,
        LinkedList<Hashtable<String, Object>> knownNetworks,
        String errorMessage)
        throws ServiceException {

        Iterator<String> i = networks.iterator();
        while (i.hasNext() == true) {
            String s = (String)i.next();

            // Empty names are skipped rather than rejected; networks must be non-null.
            if (s.length() == 0) {
                continue;
            }

            boolean found = false;

            // Linear search comparing against each known network's "name" entry; it keeps scanning
            // after a match, which does not change the result.
            Iterator<Hashtable<String, Object>> j = knownNetworks.iterator();
            while (j.hasNext() == true) {
                Hashtable<String, Object> h = (Hashtable<String, Object>)j.next();

                String name = (String)h.get("name");
                if (s.equals(name) == true) {
                    found = true;
                }
            }

            if (found == false) {
                throw new ServiceException(
                    SMESSAGE.get(errorMessage));
            }
        }
    }

    static void validatePrimaryNetwork(String network,
        LinkedList<Hashtable<String, Object>> knownNetworks,
        String errorMessage)
        throws ServiceException {

        // An empty name means no primary network and passes; network must be non-null.
        if (network.length() == 0) {
            return;
        }

        boolean found = false;

        // Same lookup by the "name" entry as in validateNetworks, for a single network.
        Iterator<Hashtable<String, Object>> j = knownNetworks.iterator();
        while (j.hasNext() == true) {
            Hashtable<String, Object> h = (Hashtable<String, Object>)j.next();

            String name = (String)h.get("name");
            if (network.equals(name) == true) {
                found = true;
            }
        }

        if (found == false) {
            throw new ServiceException(
                SMESSAGE.get(errorMessage));
        }
    }
}
