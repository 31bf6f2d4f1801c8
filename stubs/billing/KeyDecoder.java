package billing;

/**
 * Stand-in for the decoder of the billing public key, which is kept hidden on purpose: it decodes
 * nothing and returns the text as given. No purchase signature verifies against that text, so the
 * app stays unpaid.
 */
public final class KeyDecoder {
    public static String decode(String text, String key) {
        return text;
    }
}
