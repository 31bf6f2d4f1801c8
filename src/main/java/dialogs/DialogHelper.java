/*
 * Every factory funnels into create. create stores the title and button resource ids, the id and
 * the two cancel flags in an arguments Bundle, and keeps the callbacks in fields. The message is
 * added afterwards, as a resource id under message_res or as a String under message. onCreate
 * applies the cancelable flag, and onCreateDialog rebuilds the AlertDialog from the arguments
 * alone. Button clicks and onCancel all pass through report, which hands the stored id to
 * whichever callback is set.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Alert dialog with up to three buttons. Texts are kept in the arguments, callbacks only in the
 * instance: a dialog recreated by the fragment manager shows the same texts, and its buttons just
 * close it. A null title or button text leaves that part out.
 */
public class DialogHelper extends DialogFragment {

    /**
     * id is the long given to the factory, -1 for every convenience factory here. It lets one
     * callback tell dialogs apart.
     */
    public interface DialogCallback {
        void onDialogResult(DialogFragment dialog, long id);
    }

    /**
     * Plain fields, not saved state: after recreation all four are null and report skips them.
     */
    private DialogCallback positiveCallback;
    private DialogCallback neutralCallback;
    private DialogCallback negativeCallback;
    private DialogCallback cancelCallback;

    /**
     * A message with an OK button that only closes the dialog.
     */
    public static DialogHelper createMessageDialog(int message) {
        return createHelpDialog(-1L, null, message, android.R.string.ok, null, null,
                true, true, null, null, null, null);
    }

    public static DialogHelper createInfoDialog(int title, int message) {
        return createHelpDialog(-1L, title, message, android.R.string.ok, null, null,
                true, true, null, null, null, null);
    }

    /**
     * Asks to confirm with OK and Cancel; only OK calls back.
     */
    public static DialogHelper newInstance(int message, DialogCallback onConfirmed) {
        // Neither the Cancel button nor a cancel by back or outside touch has a callback, so both
        // only close the dialog.
        return createHelpDialog(-1L, null, message, android.R.string.ok, null, android.R.string.cancel,
                true, true, onConfirmed, null, null, null);
    }

    public static DialogHelper createHelpDialog(long id, Integer title, int message,
                                                Integer positiveButton, Integer neutralButton, Integer negativeButton,
                                                boolean cancelable, boolean cancelOnTouchOutside,
                                                DialogCallback positive, DialogCallback neutral,
                                                DialogCallback negative, DialogCallback cancel) {
        DialogHelper dialog = create(id, title, positiveButton, neutralButton, negativeButton,
                cancelable, cancelOnTouchOutside, positive, neutral, negative, cancel);
        // getArguments is not null here because create has just set the Bundle.
        dialog.getArguments().putInt("message_res", message);
        return dialog;
    }

    public static DialogHelper newInstance(long id, Integer title, String message,
                                           Integer positiveButton, Integer neutralButton, Integer negativeButton,
                                           boolean cancelable, boolean cancelOnTouchOutside,
                                           DialogCallback positive, DialogCallback neutral,
                                           DialogCallback negative, DialogCallback cancel) {
        DialogHelper dialog = create(id, title, positiveButton, neutralButton, negativeButton,
                cancelable, cancelOnTouchOutside, positive, neutral, negative, cancel);
        // Takes a ready message text, as ChangelogUtil does, instead of a resource id.
        dialog.getArguments().putString("message", message);
        return dialog;
    }

    private static DialogHelper create(long id, Integer title,
                                       Integer positiveButton, Integer neutralButton, Integer negativeButton,
                                       boolean cancelable, boolean cancelOnTouchOutside,
                                       DialogCallback positive, DialogCallback neutral,
                                       DialogCallback negative, DialogCallback cancel) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        putResId(args, "title", title);
        putResId(args, "positive", positiveButton);
        putResId(args, "neutral", neutralButton);
        putResId(args, "negative", negativeButton);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("cancel_on_touch_outside", cancelOnTouchOutside);

        DialogHelper dialog = new DialogHelper();
        dialog.setArguments(args);
        dialog.positiveCallback = positive;
        dialog.neutralCallback = neutral;
        dialog.negativeCallback = negative;
        dialog.cancelCallback = cancel;
        return dialog;
    }

    /**
     * A null id leaves the key out. Because onCreateDialog tests containsKey, that title or button
     * is then not added.
     */
    private static void putResId(Bundle args, String key, Integer resId) {
        if (resId != null) {
            args.putInt(key, resId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set on the fragment because DialogFragment applies its own cancelable value
        // to the dialog it shows.
        setCancelable(requireArguments().getBoolean("cancelable"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.containsKey("title")) {
            builder.setTitle(args.getInt("title"));
        }
        // The factories set exactly one of the two message keys; message_res is checked first.
        if (args.containsKey("message_res")) {
            builder.setMessage(args.getInt("message_res"));
        } else {
            builder.setMessage(args.getString("message"));
        }
        if (args.containsKey("positive")) {
            // The lambdas read the callback fields at click time, so the buttons of a recreated
            // dialog find null and just close.
            builder.setPositiveButton(args.getInt("positive"), (d, which) -> report(positiveCallback));
        }
        if (args.containsKey("neutral")) {
            builder.setNeutralButton(args.getInt("neutral"), (d, which) -> report(neutralCallback));
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getInt("negative"), (d, which) -> report(negativeCallback));
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean("cancel_on_touch_outside"));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for cancels by back or outside touch; button clicks dismiss the dialog without
        // reaching here.
        report(cancelCallback);
    }

    private void report(DialogCallback callback) {
        if (callback != null) {
            // Passes the fragment itself and the id kept in the arguments, so the id survives
            // recreation even though the callbacks do not.
            callback.onDialogResult(this, requireArguments().getLong("id"));
        }
    }
}
