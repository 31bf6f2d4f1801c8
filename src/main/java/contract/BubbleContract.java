package contract;

import android.net.Uri;

/**
 * Content Uri of the bubble path of SqlContentProvider.
 */
public final class BubbleContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.melvavik.bubbles.sql/bubble");
}
