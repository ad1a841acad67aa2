/*
 * Checks a token ID against a fixed two-part shape and treats IDs starting with "pseudo." as
 * non-smart-card tokens.
 */
package com.sun.vda.service.util;

import java.util.regex.Pattern;

/**
 * <code>TokenVerifier</code> is used to verify the token ID, which can be
 * either smart card ID or pseudo token ID.
 */
public class TokenVerifier {

    public static boolean isValidTokenId(String tokenId) {
        boolean isValid = false;

        if (tokenId != null && tokenId.length() <= 64) {
            // Accepts at most 64 chars shaped name.name, each part alphanumeric at both ends with
            // hyphens or underscores allowed inside; "pseudo.a1" passes, "a.b.c" fails.
            isValid = Pattern.matches("[A-Za-z]{1}([A-Za-z0-9\\-\\_]*[A-Za-z0-9]{1})"
                    + "?[\\.]{1}[A-Za-z0-9]{1}([A-Za-z0-9\\-\\_]*[A-Za-z0-9]{1})?", tokenId);
        }

        return isValid;
    }

    public static boolean isNonSmartCardTokenId(String tokenId) {
        boolean isNonSmartCard = false;

        if (tokenId != null) {
            isNonSmartCard = tokenId.startsWith("pseudo.");
        }

        return isNonSmartCard;
    }
}
