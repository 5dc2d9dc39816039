/*
 * Gives typed access to the six required views of the main activity layout. Both inflate methods
 * create the layout's view tree and pass its root to bind, which looks up each child by ID and
 * builds the binding only when all of them are found. If any is missing, it throws a
 * NullPointerException naming that view's resource.
 */
package com.tortenex.phone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortenex.phone.R;

public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Spinner autoOffSpinner;

    @NonNull
    public final ImageView preview;

    @NonNull
    public final Button screenOffBtn;

    @NonNull
    public final LinearLayout screenOverlay;

    @NonNull
    public final TextView status;

    @NonNull
    public final Button switchBtn;

    /**
     * Private, so instances come only from bind, and only after all six lookups have returned
     * non-null views.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull Spinner autoOffSpinner,
            @NonNull ImageView preview,
            @NonNull Button screenOffBtn,
            @NonNull LinearLayout screenOverlay,
            @NonNull TextView status,
            @NonNull Button switchBtn) {
        this.rootView = rootView;
        this.autoOffSpinner = autoOffSpinner;
        this.preview = preview;
        this.screenOffBtn = screenOffBtn;
        this.screenOverlay = screenOverlay;
        this.status = status;
        this.switchBtn = switchBtn;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent inflates a detached tree, so the caller must add getRoot() to a window
        // or view itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false makes the call return the layout's own root rather
        // than the parent. That root is what bind expects, and it is added to the parent
        // separately when requested.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up, so after a break it still names the view that
        // was not found.
        int id;

        // Leaves the block with the ID of the first required view that is missing.
        missingId: {
            // The lookup order decides which ID is reported. If both preview and status are
            // missing, preview is the one named, because it is checked first.
            id = R.id.autoOffSpinner;
            Spinner autoOffSpinner = ViewBindings.findChildViewById(rootView, id);
            if (autoOffSpinner == null) {
                break missingId;
            }

            id = R.id.preview;
            ImageView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.screenOffBtn;
            Button screenOffBtn = ViewBindings.findChildViewById(rootView, id);
            if (screenOffBtn == null) {
                break missingId;
            }

            id = R.id.screenOverlay;
            LinearLayout screenOverlay = ViewBindings.findChildViewById(rootView, id);
            if (screenOverlay == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.switchBtn;
            Button switchBtn = ViewBindings.findChildViewById(rootView, id);
            if (switchBtn == null) {
                break missingId;
            }

            // The cast requires the layout's root element to be a FrameLayout; any other root type
            // raises ClassCastException here.
            return new ActivityMainBinding(
                    (FrameLayout) rootView,
                    autoOffSpinner,
                    preview,
                    screenOffBtn,
                    screenOverlay,
                    status,
                    switchBtn);
        }

        // The full resource name makes the exception message identify the view by name rather than
        // by a bare number.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
