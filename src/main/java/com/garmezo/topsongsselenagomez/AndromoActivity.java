/*
 * Base activity for the app's screens. Each subclass supplies its content view, toolbar settings
 * and parent classes through the abstract methods, and the base class applies them in onCreate and
 * onPostCreate. onCreate sets the content view first, then either shows the up button or hides the
 * action bar. onPostCreate passes -1 colours to onToolbarSwatchReady when the toolbar is enabled,
 * and queues onDelayedAdLoad on the main thread.
 */
package com.garmezo.topsongsselenagomez;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, then its action bar title
 * and up button; once the screen is created, the toolbar's colours (none here: -1) and the
 * delayed ad load are handed to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to one of its parent screens.
     */
    static class ParentReachability {

        ParentReachability() {
        }

        /**
         * True when one of the screen's parent classes is part of the app; the style name does not
         * change that.
         */
        boolean isReachable(Context context, String style) {
            // The cast requires context to be an AndromoActivity; any other Context throws
            // ClassCastException. The first parent name that loads gives true, and an empty array
            // gives false.
            for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                try {
                    // Class.forName also runs the static initialisation of a class it finds.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Called with the toolbar's colour and its text colour; -1 means no such colour.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Read after the content view is set. It is null when the theme gives no action bar, and
        // then neither the up button nor hiding is applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
        // Handler() binds to the calling thread's looper, so onDelayedAdLoad runs on the main
        // thread after the current message finishes, not inside onPostCreate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * @return showMenu: whether the menu the subclass inflated is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // super is always called first. When showMenu is false the result is false, which keeps
        // the menu from being shown.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }
}
