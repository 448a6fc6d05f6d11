package com.sylato.fleksy.settings.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.InstallDate;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Opens settings screens the way the app does and finds their rows. */
final class Screens extends MainAppSupport {

    private Screens() {
    }

    /** Fresh singletons for each test's application, and the keyboard enabled and default. */
    static void prepare() throws Exception {
        MainAppSupport.prepare(true, true);
        // the first launch is recorded when the app starts, before any screen opens
        InstallDate.getInstance(app());
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen a drawer item of the main screen opens, as the user reaches it. */
    static <T extends Activity> T fromDrawer(int navId, Class<T> type) {
        MainActivity main = openMain(null);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        return started(main, type);
    }

    /** The screen a tap on the row opens. */
    static <T extends Activity> T linked(Activity from, View row, Class<T> type) {
        click(row);
        return started(from, type);
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The settings row whose title contains the text. */
    static View row(Activity activity, String title) {
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View child = sections.getChildAt(i);
            TextView text = (TextView) (child instanceof TextView ? child : child.findViewById(R.id.section_text));
            if (text != null && text.getText().toString().contains(title)) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity activity, int itemId) {
        MenuItem item = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        if (item == null) {
            item = new RoboMenuItem(itemId);
        }
        activity.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** The list rows of a BaseListActivity screen, the views with the given root id. */
    static List<View> listRows(Activity activity, int rowId) {
        List<View> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.frame_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowId == 0 || list.getChildAt(i).getId() == rowId) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
