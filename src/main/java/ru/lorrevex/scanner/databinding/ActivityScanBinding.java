/*
 * Binds the scanning screen's views to typed fields: a GL surface, an OverlayView drawn over it,
 * hint and stats text, two LinearLayout rows and seven buttons. inflate builds the tree from
 * R.layout.activity_scan and hands it to bind. bind checks thirteen required children in
 * alphabetical order and throws on the first one that is absent. Only then does it call the
 * private constructor. The result is immutable, and getRoot returns the FrameLayout at the top.
 */
package ru.lorrevex.scanner.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.lorrevex.scanner.R;
import ru.lorrevex.scanner.ui.OverlayView;

/**
 * Привязка к R.layout.activity_scan — полноэкранный экран со съёмкой
 * (GL-поверхность + overlay + подсказки + нижняя панель с кнопками).
 */
@SuppressWarnings("unused")
public final class ActivityScanBinding implements ViewBinding {

    /**
     * bind casts its argument to FrameLayout last, so a root of another type fails only after
     * every child lookup has passed.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Both rows are looked up as required views, so the layout must contain them whatever their
     * visibility.
     */
    @NonNull public final LinearLayout afterCloseRow;
    @NonNull public final LinearLayout bottomPanel;
    @NonNull public final MaterialButton btnAddCorner;
    @NonNull public final MaterialButton btnClose;
    @NonNull public final MaterialButton btnFinish;
    @NonNull public final MaterialButton btnNextRoom;
    @NonNull public final MaterialButton btnOpening;
    @NonNull public final MaterialButton btnTorch;
    @NonNull public final MaterialButton btnUndo;
    @NonNull public final TextView hint;
    /**
     * Typed as the project's own OverlayView, so the view under R.id.overlay must be that class or
     * a subclass, or bind fails with ClassCastException.
     */
    @NonNull public final OverlayView overlay;
    @NonNull public final TextView stats;
    /**
     * Held as a plain GLSurfaceView; this class sets no renderer and does no other setup on it.
     */
    @NonNull public final GLSurfaceView surface;

    /**
     * Private, so instances come only from bind after all thirteen checks. The arguments follow
     * the same order as the lookups.
     */
    private ActivityScanBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearLayout afterCloseRow,
            @NonNull LinearLayout bottomPanel,
            @NonNull MaterialButton btnAddCorner,
            @NonNull MaterialButton btnClose,
            @NonNull MaterialButton btnFinish,
            @NonNull MaterialButton btnNextRoom,
            @NonNull MaterialButton btnOpening,
            @NonNull MaterialButton btnTorch,
            @NonNull MaterialButton btnUndo,
            @NonNull TextView hint,
            @NonNull OverlayView overlay,
            @NonNull TextView stats,
            @NonNull GLSurfaceView surface
    ) {
        this.rootView = rootView;
        this.afterCloseRow = afterCloseRow;
        this.bottomPanel = bottomPanel;
        this.btnAddCorner = btnAddCorner;
        this.btnClose = btnClose;
        this.btnFinish = btnFinish;
        this.btnNextRoom = btnNextRoom;
        this.btnOpening = btnOpening;
        this.btnTorch = btnTorch;
        this.btnUndo = btnUndo;
        this.hint = hint;
        this.overlay = overlay;
        this.stats = stats;
        this.surface = surface;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the view is inflated without container layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScanBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so the call returns the layout root itself. parent, if given, only
        // supplies layout params.
        View root = inflater.inflate(R.layout.activity_scan, parent, false);
        // Needs a non-null parent when attachToParent is true, otherwise addView on null throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityScanBinding bind(@NonNull View rootView) {
        // Each lookup is cast without a check and tested for null right away. The first absent id
        // throws, so only that one is named.
        LinearLayout afterCloseRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.afterCloseRow);
        if (afterCloseRow == null) {
            throw missing(rootView, R.id.afterCloseRow);
        }

        LinearLayout bottomPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.bottomPanel);
        if (bottomPanel == null) {
            throw missing(rootView, R.id.bottomPanel);
        }

        MaterialButton btnAddCorner = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnAddCorner);
        if (btnAddCorner == null) {
            throw missing(rootView, R.id.btnAddCorner);
        }

        MaterialButton btnClose = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnClose);
        if (btnClose == null) {
            throw missing(rootView, R.id.btnClose);
        }

        MaterialButton btnFinish = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnFinish);
        if (btnFinish == null) {
            throw missing(rootView, R.id.btnFinish);
        }

        MaterialButton btnNextRoom = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnNextRoom);
        if (btnNextRoom == null) {
            throw missing(rootView, R.id.btnNextRoom);
        }

        MaterialButton btnOpening = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnOpening);
        if (btnOpening == null) {
            throw missing(rootView, R.id.btnOpening);
        }

        MaterialButton btnTorch = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnTorch);
        if (btnTorch == null) {
            throw missing(rootView, R.id.btnTorch);
        }

        MaterialButton btnUndo = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnUndo);
        if (btnUndo == null) {
            throw missing(rootView, R.id.btnUndo);
        }

        TextView hint = (TextView) ViewBindings.findChildViewById(rootView, R.id.hint);
        if (hint == null) {
            throw missing(rootView, R.id.hint);
        }

        // findChildViewById returns a plain View, and this cast is what ties the result to
        // OverlayView.
        OverlayView overlay = (OverlayView) ViewBindings.findChildViewById(rootView, R.id.overlay);
        if (overlay == null) {
            throw missing(rootView, R.id.overlay);
        }

        TextView stats = (TextView) ViewBindings.findChildViewById(rootView, R.id.stats);
        if (stats == null) {
            throw missing(rootView, R.id.stats);
        }

        GLSurfaceView surface = (GLSurfaceView) ViewBindings.findChildViewById(rootView, R.id.surface);
        if (surface == null) {
            throw missing(rootView, R.id.surface);
        }

        // Reached only when no lookup came back null.
        return new ActivityScanBinding(
                (FrameLayout) rootView,
                afterCloseRow, bottomPanel, btnAddCorner, btnClose, btnFinish,
                btnNextRoom, btnOpening, btnTorch, btnUndo, hint, overlay,
                stats, surface
        );
    }

    /**
     * Returns the exception instead of throwing it, so each call site reads throw missing(...) and
     * the compiler treats the null branch as terminal. The message uses the id's resource name.
     */
    private static NullPointerException missing(View view, int id) {
        return new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
