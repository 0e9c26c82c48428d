/*
 * Supplies the main screen's pager: position 0 is a CategoriesFragment, every other position a
 * UserPagesFragment, with one page per title. instantiateItem records the fragment the pager
 * really shows, whether getItem made it or the fragment manager restored it. The getters therefore
 * return live instances, or null before the pager has created that page.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import app.userpages.CategoriesFragment;
import app.userpages.UserPagesFragment;

/**
 * The main screen's two pages: the themes list and the user's pages, under the given titles.
 */
public class ColoringPagerAdapter extends FragmentPagerAdapter {

    private final List<String> titles;
    private CategoriesFragment pageListFragment;
    private UserPagesFragment userPagesFragment;

    public ColoringPagerAdapter(FragmentManager fm, List<String> titles) {
        // Only the page on screen is resumed; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Called only when the fragment manager has no fragment for the position, so this instance
        // may not be the one shown; the getters rely on instantiateItem instead.
        return position == 0 ? new CategoriesFragment() : new UserPagesFragment();
    }

    /**
     * Keeps the fragments the pager shows, also those it restores from the fragment manager.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            pageListFragment = (CategoriesFragment) fragment;
        } else {
            userPagesFragment = (UserPagesFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public UserPagesFragment getUserPagesFragment() {
        return userPagesFragment;
    }

    public CategoriesFragment getPageListFragment() {
        return pageListFragment;
    }
}
