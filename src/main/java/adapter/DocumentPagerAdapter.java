package adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import data.FragmentSpec;

import java.util.ArrayList;

/**
 * Pages of the document editor, in the order they were added. Each page keeps the id of its
 * menu entry in the spec's subtitleResId; that id also names the page's fragment, so a page keeps
 * its fragment when the activity is recreated.
 */
public final class DocumentPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final ArrayList<FragmentSpec> pages;
    private Fragment currentFragment;

    public DocumentPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = activity;
        this.pages = new ArrayList<>(5);
    }

    public void addPage(Class<? extends Fragment> fragmentClass, int itemId, int titleResId, int iconResId) {
        pages.add(new FragmentSpec(fragmentClass, titleResId, itemId, iconResId, null));
        notifyDataSetChanged();
    }

    public ArrayList<FragmentSpec> getPages() {
        return pages;
    }

    /**
     * The fragment of the page shown, or null before the pager has shown one.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        FragmentSpec page = pages.get(position);
        return Fragment.instantiate(context, page.fragmentClass.getName(), page.arguments);
    }

    @Override
    public long getItemId(int position) {
        return pages.get(position).subtitleResId;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(pages.get(position).titleResId);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }
}
