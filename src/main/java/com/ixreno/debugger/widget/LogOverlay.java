/*
 * Builds a collapsible log panel with a title, a numeric count, a swappable body view, extra
 * action buttons and an empty-state label, plus an optional external badge shown while the panel
 * is collapsed. The count is pulled from an IntSupplier on each refresh, and the view never
 * observes it, so refresh must be called whenever the underlying count changes. Expand and
 * collapse show the panel and the badge in opposite states, then refresh.
 */
package com.ixreno.debugger.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixreno.debugger.R;
import com.google.android.material.button.MaterialButton;

import java.util.function.IntSupplier;

public class LogOverlay extends FrameLayout {

    private final View panel;
    private final FrameLayout body;
    private final TextView titleView;
    private final TextView countView;
    private final TextView emptyView;
    private final LinearLayout actions;

    private TextView badge;
    /**
     * The zero default lets refresh run in the constructor before any provider is set, which shows
     * the empty label.
     */
    private IntSupplier countProvider = () -> 0;
    private Runnable clearAction;

    public LogOverlay(@NonNull Context context) {
        this(context, null);
    }

    public LogOverlay(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first, because every final field below is looked up in the inflated
        // children.
        inflate(context, R.layout.view_log_overlay, this);

        panel = findViewById(R.id.panelLog);
        body = findViewById(R.id.bodyOverlay);
        titleView = findViewById(R.id.tvOverlayTitle);
        countView = findViewById(R.id.tvOverlayCount);
        emptyView = findViewById(R.id.tvOverlayEmpty);
        actions = findViewById(R.id.boxOverlayActions);

        findViewById(R.id.btnOverlayCollapse).setOnClickListener(v -> collapse());
        // Until setClearAction is called this button does nothing; it does not refresh afterwards,
        // so the clear action must trigger a refresh itself.
        findViewById(R.id.btnOverlayClear).setOnClickListener(v -> {
            if (clearAction != null) {
                clearAction.run();
            }
        });
        refresh();
    }

    /**
     * Only sets a click listener on the badge; its visibility is left untouched until expand or
     * collapse runs.
     */
    public void attachBadge(@Nullable TextView badgeView) {
        badge = badgeView;
        if (badge != null) badge.setOnClickListener(v -> expand());
        refresh();
    }

    public void setTitle(@NonNull CharSequence title) {
        titleView.setText(title);
    }

    public void setEmptyText(@NonNull CharSequence text) {
        emptyView.setText(text);
    }

    public void setCountProvider(@Nullable IntSupplier provider) {
        // A null provider falls back to zero, so refresh never has to null-check.
        countProvider = provider != null ? provider : () -> 0;
        refresh();
    }

    public void setClearAction(@Nullable Runnable action) {
        clearAction = action;
    }

    public void setBody(@NonNull View view) {
        body.removeAllViews();
        body.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The body is added after the empty label and would cover it, so the label is raised
        // again.
        emptyView.bringToFront();
    }

    public void addAction(@NonNull CharSequence title, @NonNull Runnable action) {
        MaterialButton button = new MaterialButton(getContext(), null,
                com.google.android.material.R.attr.borderlessButtonStyle);
        button.setText(title);
        button.setTextColor(Color.WHITE);
        button.setMinWidth(0);
        // Zero minimum width and zero horizontal padding make the button as wide as its text;
        // vertical padding is kept.
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        button.setOnClickListener(v -> action.run());
        actions.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public boolean isExpanded() {
        // Expanded state lives only in the panel's visibility, with no separate flag.
        return panel.getVisibility() == VISIBLE;
    }

    public void expand() {
        panel.setVisibility(VISIBLE);
        if (badge != null) badge.setVisibility(GONE);
        refresh();
    }

    public void collapse() {
        panel.setVisibility(GONE);
        if (badge != null) badge.setVisibility(VISIBLE);
        refresh();
    }

    public void refresh() {
        int count = countProvider.getAsInt();
        String badgeText = getContext().getString(R.string.log_badge_count, count);
        if (badge != null) {
            badge.setText(badgeText);
        }
        countView.setText(String.valueOf(count));
        // Only an exact zero shows the label; any other value, including a negative one, hides it.
        emptyView.setVisibility(count == 0 ? VISIBLE : GONE);
    }
}
