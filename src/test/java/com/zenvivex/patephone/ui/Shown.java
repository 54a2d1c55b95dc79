package com.zenvivex.patephone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.Wait;

import java.util.List;
import java.util.function.Predicate;

/** What a user sees on a running MainActivity: the screen in the container, its shown texts and tabs. */
public final class Shown {
    private Shown() {
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Adds the texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view, List<String> into) {
        if (view == null || !view.isShown()) return into;
        if (view instanceof TextView && ((TextView) view).length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** The shown TextView under view whose text equals text, or null. */
    public static TextView find(View view, String text) {
        return find(view, shown -> text.equals(shown.trim()));
    }

    /** The shown TextView under view whose text holds text, or null. */
    public static TextView text(View view, String text) {
        return find(view, shown -> shown.contains(text));
    }

    private static TextView find(View view, Predicate<String> match) {
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && match.test(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the screen shows text and gives its view. */
    public static TextView waitFor(MainActivity activity, String text) {
        View root = activity.findViewById(R.id.container);
        Wait.until("\"" + text + "\" shown", () -> find(root, text) != null);
        return find(root, text);
    }

    /** Waits until a view shows a text holding text and gives its view. */
    public static TextView waitText(View root, String text) {
        Wait.until("\"" + text + "\" shown", () -> text(root, text) != null);
        return text(root, text);
    }

    /** Scrolls the screen's first shown list down until text shows, as a user looks for it. */
    public static TextView scrollTo(MainActivity activity, String text) {
        View root = activity.findViewById(R.id.container);
        Wait.until("\"" + text + "\" scrolled to", () -> {
            if (find(root, text) != null) return true;
            list(root).scrollBy(0, 300);
            return false;
        });
        return find(root, text);
    }

    /** Taps a shown view as a finger would: the nearest clickable view holding it, or its list row. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /** Taps a tab of the shown screen's pager and gives the page's view once it is the current one. */
    public static View tab(MainActivity activity, String title) {
        Wait.until(title + " tab shown", () -> text(screen(activity).getView(), title) != null);
        View screen = screen(activity).getView();
        text(screen, title).performClick();
        ViewPager pager = pager(screen);
        Wait.until(title + " tab", () -> title.contentEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        View page = page(screen(activity), pager);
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

    public static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
