/*
 * Finds every activity of this app's package that answers a MAIN/LAUNCHER intent, starts each one
 * in its own AppHost, and prints its title followed by the texts of every row its recycler list
 * holds. Rows are built by asking the adapter for a view holder and binding it directly, so every
 * item prints, not only those a screen would lay out. Each host is closed before the next screen
 * starts, so no service state carries over from one screen to the next.
 */
package com.garmezo.topsongsselenagomez;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host, Robolectric: launches each MAIN/LAUNCHER activity that the manifest
 * declares, with the app's services (AppHost), and prints what its screen shows. Run it with
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launchEachScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> screen;
            try {
                // asSubclass checks that the class is an Activity; a launcher entry whose class is
                // absent from the build is printed as such and skipped, so the rest of the run
                // goes on.
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException notBuilt) {
                System.out.println(name + ": not built yet");
                continue;
            }
            AppHost host = new AppHost();
            Activity activity = host.launch(screen).get();
            System.out.println(name + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            // A screen whose list has no adapter prints only its title; the null check ends the
            // loop before getItemCount is called.
            for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
                adapter.bindViewHolder(row, position);
                List<String> texts = new ArrayList<>();
                collectTexts(row.itemView, texts);
                // Positions print one-based and texts are joined by bars: row 0 holding the texts
                // Title and Artist prints as "  1. Title | Artist".
                System.out.println("  " + (position + 1) + ". " + String.join(" | ", texts));
            }
            host.close();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth first, in child order; a TextView with empty text adds nothing, so blank labels
        // leave no empty slots between the bars.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
