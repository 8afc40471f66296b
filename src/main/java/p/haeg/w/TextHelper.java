/*
 * True for null or zero-length strings; whitespace counts as text.
 */
package p.haeg.w;

public final class TextHelper {

    private TextHelper() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
