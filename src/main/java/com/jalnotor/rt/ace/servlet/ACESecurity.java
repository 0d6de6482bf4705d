/*
 * Checks a request key by hashing a shared secret, a time-of-day string and the SQL text with
 * SHA-256 and comparing the hex result to the key the client sent. The time-of-day must first
 * parse and fall within the expiry window of the current time. Both the expiry window and the last
 * failure reason are static, so they are shared by every caller, and getFailReason reports only
 * the most recent authenticate call.
 */
package com.jalnotor.rt.ace.servlet;

import com.els.util.ServletLogging;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ACESecurity {
    private static final String SCCS = "$Header: /users1/cvsroot/ACE/" +
        "javasrc/com/jalnotor/rt/ace/servlet/ACESecurity.java,v 1.6 2005/08/04 20:18:03 dev1 Exp $";

    private static final String ALGORITHM = "SHA-256";

    private final static String PST_SUFFIX = "PSTPI";

    /**
     * Milliseconds; setKeyExpiration replaces it for all callers.
     */
    private static long key_expiration = (15 * 60 * 1000);  ///default 15 min

    private static String reason = "";

    public static boolean authenticate(String auth, String tod, String sqlStatement, String key, boolean pre20) {
        boolean retval = false;
        String fulltok = "";

        reason = "";

        try {
            Date now_dt = new Date();
            Date tod_dt =
                (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z")).parse(tod);

            // The absolute difference rejects timestamps in the future as well as the past; with
            // the 15 minute default, a time 16 minutes ahead fails.
            if (Math.abs(now_dt.getTime() - tod_dt.getTime()) > key_expiration) {
                // Thrown so the catch below records this message as the reason.
                throw new ParseException(("Date in query was more then " + 
                                         (key_expiration / 1000) + 
                                         " seconds old. System " + "Date: " + 
                                         now_dt + " Key Date: " + tod_dt), 
                                             0);
            }

            if (key != null) {
                fulltok = auth + tod + sqlStatement;

                // Newer clients hash with the suffix appended, so the token becomes auth + tod +
                // SQL + suffix.
                if (pre20 == false) {
                    // lets hack this together with the PSTPI at the end
                    fulltok += PST_SUFFIX;
                }

                if (key.equals(encrypt(fulltok))) {
                    retval = true;
                } else {
                    reason = "Your key did not match the server key.";
                }
            } else {
                reason = "Key parameter was null.";
            }
        } catch (Exception e) {
            // Any exception, including a parse failure, leaves retval false and makes its message
            // the reason.
            ServletLogging.log("Date: " + tod + " not parsable (" + 
                               e.getMessage() + ").", e);
            e.printStackTrace();

            reason = e.getMessage();
        }

        return retval;
    }

    public static boolean authenticate(String auth, String tod, String sqlStatement, String key) {
        return authenticate(auth, tod, sqlStatement, key, true);
    }

    public static String getFailReason() {
        return reason;
    }

    /**
     * Returns a SHA-256 hash of the passed in string.
     *
     * @param  s string to hash
     * @return hash as hexidecimal chars
     */
    public static String encrypt(String s) {
        String retval = new String();

        try {
            MessageDigest sha = MessageDigest.getInstance(ALGORITHM);
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it.
            byte[] hash = sha.digest(s.getBytes());

            for (int i = 0; i < hash.length; ++i) {
                // Java showHex as '-80' if (b[i] & 0xFF) is left out
                String tmpstr = "0";
                // Prefixing "0" and keeping the last two chars pads each byte: 0x0A gives "0a" and
                // 0xFF gives "ff", so a SHA-256 hash yields 64 hex chars.
                tmpstr += Integer.toHexString(hash[i] & 0xFF);
                // keep the last two chars for each byte
                retval += tmpstr.substring(tmpstr.length() - 2);
            }
        } catch (Exception e) {
            ServletLogging.log("Problem encrypting string", e);
            e.printStackTrace();
        }

        return retval;
    }

    public static void setKeyExpiration(long msec) {
        key_expiration = msec;
    }
}
