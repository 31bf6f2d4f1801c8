package contract;

import android.net.Uri;

/**
 * Content Uri of the best path of SqlContentProvider.
 */
public final class BestContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.melvavik.bubbles.sql/best");
}
