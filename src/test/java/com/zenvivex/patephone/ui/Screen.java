package com.zenvivex.patephone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.Wait;

/** Reads the screen of a running MainActivity the way a user sees it (my tests' own finder). */
public final class Screen {
    private Screen() {
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown TextView under root whose text contains text, or null. */
    public static TextView text(View root, String text) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = text(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static TextView waitText(View root, String text) {
        Wait.until("\"" + text + "\" shown", () -> text(root, text) != null);
        return text(root, text);
    }

    /** Scrolls the first list under root down until a text shows, as a user looks for it. */
    public static TextView scrollTo(View root, String text) {
        Wait.until("\"" + text + "\" scrolled to", () -> {
            if (text(root, text) != null) return true;
            list(root).scrollBy(0, 200);
            return false;
        });
        return text(root, text);
    }

    public static RecyclerView list(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = list(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a tab of the shown screen's pager and gives the page's view once it is the current one. */
    public static View tab(MainActivity activity, String title) {
        Wait.until(title + " tab shown", () -> text(shown(activity).getView(), title) != null);
        View screen = shown(activity).getView();
        text(screen, title).performClick();
        ViewPager pager = pager(screen);
        Wait.until(title + " tab", () -> title.contentEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        View page = page(shown(activity), pager);
        if (page == null) throw new AssertionError("no page resumed");
        return page;
    }

    private static View page(Fragment parent, ViewPager pager) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (f.isResumed() && f.getView() != null && f.getView().getParent() == pager) return f.getView();
            View found = page(f, pager);
            if (found != null) return found;
        }
        return null;
    }

    private static ViewPager pager(View root) {
        if (root instanceof ViewPager) return (ViewPager) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row holding a view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }
}
