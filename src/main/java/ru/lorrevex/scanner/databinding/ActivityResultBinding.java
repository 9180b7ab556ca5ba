/*
 * Gives typed access to the result screen's views, built the same way as the other bindings.
 * inflate creates the tree from R.layout.activity_result and passes it to bind. bind resolves
 * eleven required children in a fixed order and throws on the first one that is absent. The
 * finished object holds only final references and exposes the outer ScrollView through getRoot.
 */
package ru.lorrevex.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorrevex.scanner.R;

/**
 * Привязка к R.layout.activity_result — ScrollView с селектором стены,
 * полем ввода с рулетки и списком комнат.
 */
@SuppressWarnings("unused")
public final class ActivityResultBinding implements ViewBinding {

    /**
     * The outer ScrollView of the layout. It is not the same view as the public field root.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final TextView accuracy;
    @NonNull public final MaterialButton btnApplyTape;
    @NonNull public final MaterialButton btnOpenEditor;
    @NonNull public final MaterialButton btnSend;
    @NonNull public final MaterialButton btnSurvey;
    @NonNull public final TextView roomsList;
    /**
     * A LinearLayout child whose id is R.id.root. getRoot returns the ScrollView, not this view.
     */
    @NonNull public final LinearLayout root;
    @NonNull public final TextView sendState;
    @NonNull public final TextView summary;
    @NonNull public final EditText tapeInput;
    @NonNull public final Spinner wallSpinner;

    /**
     * Private so that every instance passes through bind's null checks first.
     */
    private ActivityResultBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView accuracy,
            @NonNull MaterialButton btnApplyTape,
            @NonNull MaterialButton btnOpenEditor,
            @NonNull MaterialButton btnSend,
            @NonNull MaterialButton btnSurvey,
            @NonNull TextView roomsList,
            @NonNull LinearLayout root,
            @NonNull TextView sendState,
            @NonNull TextView summary,
            @NonNull EditText tapeInput,
            @NonNull Spinner wallSpinner
    ) {
        this.rootView = rootView;
        this.accuracy = accuracy;
        this.btnApplyTape = btnApplyTape;
        this.btnOpenEditor = btnOpenEditor;
        this.btnSend = btnSend;
        this.btnSurvey = btnSurvey;
        this.roomsList = roomsList;
        this.root = root;
        this.sendState = sendState;
        this.summary = summary;
        this.tapeInput = tapeInput;
        this.wallSpinner = wallSpinner;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    @NonNull
    public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityResultBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attach
    ) {
        // attachToRoot stays false so the returned view is the layout root. parent only provides
        // layout params, and the next line attaches by hand.
        View v = inflater.inflate(R.layout.activity_result, parent, false);
        // Requires a non-null parent whenever attach is true, or addView on null throws
        // NullPointerException.
        if (attach) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ActivityResultBinding bind(@NonNull View root) {
        // Every lookup casts without checking. A view of a different class under the id fails with
        // ClassCastException instead of the missing-view message.
        TextView accuracy = (TextView) ViewBindings.findChildViewById(root, R.id.accuracy);
        // The first missing id ends bind, so later absent ids go unreported until this one is
        // present.
        if (accuracy == null) { throw missing(root, R.id.accuracy); }

        MaterialButton btnApplyTape = (MaterialButton) ViewBindings.findChildViewById(root, R.id.btnApplyTape);
        if (btnApplyTape == null) { throw missing(root, R.id.btnApplyTape); }

        MaterialButton btnOpenEditor = (MaterialButton) ViewBindings.findChildViewById(root, R.id.btnOpenEditor);
        if (btnOpenEditor == null) { throw missing(root, R.id.btnOpenEditor); }

        MaterialButton btnSend = (MaterialButton) ViewBindings.findChildViewById(root, R.id.btnSend);
        if (btnSend == null) { throw missing(root, R.id.btnSend); }

        MaterialButton btnSurvey = (MaterialButton) ViewBindings.findChildViewById(root, R.id.btnSurvey);
        if (btnSurvey == null) { throw missing(root, R.id.btnSurvey); }

        TextView roomsList = (TextView) ViewBindings.findChildViewById(root, R.id.roomsList);
        if (roomsList == null) { throw missing(root, R.id.roomsList); }

        // Named root_ because the parameter already uses the name root. This is the inner
        // LinearLayout, not the argument.
        LinearLayout root_ = (LinearLayout) ViewBindings.findChildViewById(root, R.id.root);
        if (root_ == null) { throw missing(root, R.id.root); }

        TextView sendState = (TextView) ViewBindings.findChildViewById(root, R.id.sendState);
        if (sendState == null) { throw missing(root, R.id.sendState); }

        TextView summary = (TextView) ViewBindings.findChildViewById(root, R.id.summary);
        if (summary == null) { throw missing(root, R.id.summary); }

        EditText tapeInput = (EditText) ViewBindings.findChildViewById(root, R.id.tapeInput);
        if (tapeInput == null) { throw missing(root, R.id.tapeInput); }

        Spinner wallSpinner = (Spinner) ViewBindings.findChildViewById(root, R.id.wallSpinner);
        if (wallSpinner == null) { throw missing(root, R.id.wallSpinner); }

        // The argument, not root_, becomes rootView. It must be a ScrollView, or this cast throws
        // ClassCastException.
        return new ActivityResultBinding(
                (ScrollView) root,
                accuracy, btnApplyTape, btnOpenEditor, btnSend, btnSurvey,
                roomsList, root_, sendState, summary, tapeInput, wallSpinner
        );
    }

    /**
     * Builds the exception but does not throw it, so callers write throw missing(...) and the
     * compiler sees each null branch end there. getResourceName supplies the id's readable name
     * for the message.
     */
    private static NullPointerException missing(View view, int id) {
        return new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
