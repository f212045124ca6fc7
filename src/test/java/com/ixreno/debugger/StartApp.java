/*
 * Builds MainActivity under Robolectric and prints the visible home screen as an indented text
 * tree.
 */
package com.ixreno.debugger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start runner, not a test: launches MainActivity as the launcher would and prints what the home
 * screen shows. Run with {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Printing starts at the window's content root so only the app's own layout is listed.
        print(home.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped along with all its children, even if a child is set
        // visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Clickable groups are printed as a "[卡片]" marker, and their children are indented two
            // spaces deeper. Other groups pass their indent through unchanged.
            String inner = view.isClickable() ? indent + "  " : indent;
            if (view.isClickable()) System.out.println(indent + "[卡片]");
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), inner);
        }
    }
}
