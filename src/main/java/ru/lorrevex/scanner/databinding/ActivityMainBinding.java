/*
 * Gives the main screen's views as typed fields so callers need no lookups by id. inflate builds
 * the view tree from R.layout.activity_main and passes it to bind. bind finds each of eight
 * required children in a fixed order, throws on the first one that is absent, and only then calls
 * the private constructor. The object holds final references only, and getRoot returns the outer
 * ScrollView.
 */
package ru.lorrevex.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorrevex.scanner.R;

/**
 * ActivityMainBinding — ViewBinding для activity_main.xml.
 *
 * Зачем он нам вместо findViewById:
 *  - <b>Безопасность:</b> binding выбрасывает понятный NullPointerException
 *    с именем ресурса при отсутствии нужного id.
 *  - <b>Типизация:</b> поля сразу нужного типа, каст не нужен.
 */
@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {

    /**
     * bind casts its argument to ScrollView only at the very end, so a layout with another root
     * type fails there with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnOther;

    @NonNull
    public final MaterialButton btnPrimary;

    @NonNull
    public final MaterialButton btnSurvey;

    @NonNull
    public final LinearLayout honestBox;

    @NonNull
    public final TextView lead;

    @NonNull
    public final TextView statusBody;

    @NonNull
    public final TextView statusTitle;

    @NonNull
    public final TextView title;

    /**
     * Private so that every instance goes through bind's null checks. The parameters come in the
     * same alphabetical order that bind uses for its lookups.
     */
    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton btnOther,
            @NonNull MaterialButton btnPrimary,
            @NonNull MaterialButton btnSurvey,
            @NonNull LinearLayout honestBox,
            @NonNull TextView lead,
            @NonNull TextView statusBody,
            @NonNull TextView statusTitle,
            @NonNull TextView title
    ) {
        this.rootView = rootView;
        this.btnOther = btnOther;
        this.btnPrimary = btnPrimary;
        this.btnSurvey = btnSurvey;
        this.honestBox = honestBox;
        this.lead = lead;
        this.statusBody = statusBody;
        this.statusTitle = statusTitle;
        this.title = title;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the view gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot stays false even when attaching, so inflate returns the layout root itself
        // rather than the parent. parent only supplies layout params, and the next line does the
        // attaching by hand.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Precondition: parent must be non-null whenever attachToParent is true, or addView is
        // called on null and throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The casts are unchecked, so a view of another class under this id raises
        // ClassCastException rather than the missing-view message. Lookups stop at the first
        // absent id, so only that one is reported even if several are missing.
        MaterialButton btnOther = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnOther);
        if (btnOther == null) {
            // getResourceName turns the int id into its readable resource name, so the message
            // names the view rather than giving a number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.btnOther)));
        }

        MaterialButton btnPrimary = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnPrimary);
        if (btnPrimary == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.btnPrimary)));
        }

        MaterialButton btnSurvey = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnSurvey);
        if (btnSurvey == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.btnSurvey)));
        }

        LinearLayout honestBox = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.honestBox);
        if (honestBox == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.honestBox)));
        }

        TextView lead = (TextView) ViewBindings.findChildViewById(rootView, R.id.lead);
        if (lead == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.lead)));
        }

        TextView statusBody = (TextView) ViewBindings.findChildViewById(rootView, R.id.statusBody);
        if (statusBody == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusBody)));
        }

        TextView statusTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.statusTitle);
        if (statusTitle == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.statusTitle)));
        }

        TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.title);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.title)));
        }

        // Reached only after all eight lookups succeeded.
        return new ActivityMainBinding(
                (ScrollView) rootView,
                btnOther,
                btnPrimary,
                btnSurvey,
                honestBox,
                lead,
                statusBody,
                statusTitle,
                title
        );
    }
}
