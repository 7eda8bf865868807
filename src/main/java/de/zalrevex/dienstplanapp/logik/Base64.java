package de.zalrevex.dienstplanapp.logik;

/**
 * Base64 (RFC 4648, mit '='-Auffüllung, ohne Zeilenumbruch) für den Upload eines Dienstplans.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
