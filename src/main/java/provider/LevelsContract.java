package provider;

import android.net.Uri;

/**
 * Content Uri of the episode path of SqlContentProvider.
 */
public final class LevelsContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.melvavik.bubbles.sql/episode");
}
