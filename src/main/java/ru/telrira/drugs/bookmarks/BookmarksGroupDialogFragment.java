/*
 * Shows a dialog with one text field for naming a bookmarks group, either a new one or the group
 * passed to newInstance. newInstance puts the title and hint in the arguments and sets the
 * listener and group directly on the instance. onCreateDialog builds the view, fills in the text,
 * and wires the OK button once the dialog is shown. OK stays enabled only while the field is
 * non-empty, and a click hands a key and the text to the listener before dismissing.
 */
package ru.telrira.drugs.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.FirebaseDatabase;

import ru.telrira.drugs.R;
import ru.telrira.drugs.model.BookmarksGroup;

public class BookmarksGroupDialogFragment extends DialogFragment {
    protected GroupNameListener listener;
    protected Button positiveButton;
    protected EditText editText;
    private BookmarksGroup group;


    /**
     * Title and hint go into the arguments bundle read back in onCreateDialog, while the listener
     * and group are plain fields.
     */
    public static BookmarksGroupDialogFragment newInstance(String title, String hint, BookmarksGroup group, GroupNameListener listener) {
        BookmarksGroupDialogFragment frag = new BookmarksGroupDialogFragment();
        frag.setListener(listener);
        frag.group = group;
        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_HINT", hint);
        frag.setArguments(args);
        return frag;
    }

    public interface GroupNameListener {
        /**
         * The returned string is not used by this dialog, which only calls the method and then
         * dismisses.
         */
        String onGroupNamed(String key, String text);
    }

    /**
     * positiveButton is null until the OnShowListener assigns it, so calls before the dialog is
     * shown do nothing and the state is computed there instead.
     */
    private void updateOkButtonState() {
        if (positiveButton != null) {
            positiveButton.setEnabled(!TextUtils.isEmpty(editText.getText().toString()));
        }
    }

    public void setListener(GroupNameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under KEY_TEXT so onCreateDialog can put the typed text back after recreation.
        outState.putString("KEY_TEXT", editText.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("KEY_TITLE"));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_simple_edittext, null);
        editText = (EditText) view.findViewById(R.id.edittext);
        if (getArguments().getString("KEY_MESSAGE") != null && getArguments().getString("KEY_MESSAGE").length() > 0) {
            builder.setMessage(Html.fromHtml(getArguments().getString("KEY_MESSAGE")));
        }
        if (getArguments().containsKey("KEY_TEXT")) {
            editText.setText(getArguments().getString("KEY_TEXT"));
        }
        if (getArguments().containsKey("KEY_HINT")) {
            editText.setHint(getArguments().getString("KEY_HINT"));
        }
        // Set after the argument text, so restored text wins over it.
        if (savedInstanceState != null) {
            editText.setText(savedInstanceState.getString("KEY_TEXT"));
        }
        if (editText.getText().toString() != null)
            editText.setSelection(editText.getText().length());

        builder.setView(view);

        // A null listener here is replaced in onShow with a custom click handler, so pressing OK
        // with empty text leaves the dialog open instead of the default dismiss.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // getButton only returns the button once the dialog is shown, which is why this
                // wiring lives in onShow.
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                updateOkButtonState();

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = editText.getText().toString();
                        // With empty text the click does nothing and the dialog stays open.
                        if (!TextUtils.isEmpty(text)) {
                            if (listener == null) {
                                dialogInterface.dismiss();
                            } else {
                                // a new group gets a freshly generated key
                                String key = FirebaseDatabase.getInstance().getReference().push().getKey();
                                // For an existing group the generated key is dropped and the
                                // group's own key is passed, so the listener receives the key of
                                // the group being edited.
                                if (group != null) {
                                    key = group.key;
                                }
                                listener.onGroupNamed(key, text);
                                dialogInterface.dismiss();
                            }
                        }
                    }
                });

                // Asks for the soft keyboard as soon as the dialog appears.
                editText.setFocusable(true);
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, 0);
                }
            }
        });

        // Runs after the saved-state restore, so a non-empty group title replaces any text set
        // above, with the cursor at its end.
        if (group != null && !TextUtils.isEmpty(group.title)) {
            editText.setText(group.title);
            editText.setSelection(group.title.length());
        }

        // Added after every initial setText call, so only later edits re-run the OK button check.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButtonState();
            }
        });

        return dialog;
    }
}
