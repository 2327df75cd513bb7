/*
 * Picks a details screen's pages by the integer DETAILS extra and shows them in a ViewPager,
 * finishing at once when the code has no pages. Each page's fragment is built by the inner adapter
 * from a FragmentSpec, with arguments made from the shared DATA bundle plus that page's own
 * arguments. The toolbar title follows the selected page through a page-change listener. Tabs are
 * linked to the pager only when there is more than one page.
 */
package activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.ActionModeActivity;

import com.mayer.esale3.R;

import data.FragmentSpec;

/**
 * Shows the details screen picked by the DETAILS extra: its pages, each with the DATA extra as its
 * arguments (plus the page's own arguments), as tabs when there are several.
 */
public final class DetailsActivity extends ActionModeActivity {

    /**
     * Set in onCreate from the DETAILS extra and read by the adapter; a screen with no pages never
     * reaches the adapter.
     */
    private FragmentSpec[] pages;
    /**
     * May be null when the DATA extra is absent; the adapter then starts each page from an empty
     * Bundle.
     */
    private Bundle data;
    private ViewPager pager;

    /**
     * The pages of each details screen by its code. Codes: 0 agenda entry, 2 document, 3 history
     * document, 5 warehouse, 6 merchandise, 7 account, 11 turnover record, 12 promotion,
     * 14 confirmation. A details fragment that comes into the build adds its case here, e.g.
     * {@code case 14: return new FragmentSpec[] { new FragmentSpec(ConfirmationDetailsFragment.class, R.string.title_info, 0, 0, null) };}
     */
    private static FragmentSpec[] getPages(int details) {
        // Code 4 gives the client's accounts, deposits and turnover pages; any code without a
        // case, including the -1 used when the extra is missing, falls through to the empty array.
        switch (details) {
            case 2: return new FragmentSpec[] { new FragmentSpec(app.ui.DocumentDetailFragment.class, R.string.title_info, 0, 0, null),
                    new FragmentSpec(app.ui.BasketItemsFragment.class, R.string.title_items, 0, 0, null),
                    new FragmentSpec(app.ui.DocumentsListFragment.class, R.string.modules_documents, 0, 0, null) };
            case 3: return new FragmentSpec[] { new FragmentSpec(app.ui.HistoryDocumentFragment.class, R.string.title_info, 0, 0, null) };
            case 11: return new FragmentSpec[] { new FragmentSpec(app.ui.ItemHistoryFragment.class, R.string.title_history, 0, 0, null) };
            case 0: return new FragmentSpec[] { new FragmentSpec(app.ui.AgendaDetailsFragment.class, R.string.title_info, 0, 0, null) };
            case 12: return new FragmentSpec[] { new FragmentSpec(app.ui.PromotionDetailFragment.class, R.string.title_info, 0, 0, null),
                    new FragmentSpec(app.ui.PromotionConditionsFragment.class, R.string.agenda_tab_conditions, 0, 0, null),
                    new FragmentSpec(app.ui.PromotionEffectsFragment.class, R.string.agenda_tab_effects, 0, 0, null),
                    new FragmentSpec(app.ui.ThresholdsFragment.class, R.string.agenda_tab_thresholds, 0, 0, null) };
            case 14: return new FragmentSpec[] { new FragmentSpec(app.ui.ConfirmationDetailsFragment.class, R.string.title_info, 0, 0, null) };
            case 7: return new FragmentSpec[] { new FragmentSpec(app.ui.AccountDetailsFragment.class, R.string.title_info, 0, 0, null) };
            case 4: return new FragmentSpec[] { new FragmentSpec(app.ui.ClientAccountsFragment.class, R.string.title_accounts, 0, 0, null),
                    new FragmentSpec(app.ui.ClientDepositsFragment.class, R.string.title_deposits, 0, 0, null),
                    new FragmentSpec(app.ui.ClientTurnoverFragment.class, R.string.title_turnover, 0, 0, null) };
            case 5: return new FragmentSpec[] { new FragmentSpec(app.ui.EntityDetailsFragment.class, R.string.title_info, 0, 0, null) };
            case 6: return new FragmentSpec[] { new FragmentSpec(app.ui.OrderItemsFragment.class, R.string.title_prices, 0, 0, null),
                    new FragmentSpec(app.ui.MerchandiseTurnoverFragment.class, R.string.title_turnover, 0, 0, null) };
        }
        // A fresh empty array, so callers can test its length instead of null.
        return new FragmentSpec[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no DETAILS extra the -1 default matches no case, so pages is empty and the activity
        // finishes below.
        pages = getPages(getIntent().getIntExtra("com.mayer.esale3.extra.DETAILS", -1));
        data = getIntent().getBundleExtra("com.mayer.esale3.extra.DATA");
        // A code without pages has nothing to show.
        if (pages.length == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(pager.getAdapter().getPageTitle(position));
            }
        });
        // The listener fires only when the page changes, so the title of the first page is set
        // here by hand.
        setTitle(pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // For example code 2 has three pages and gets tabs, while code 3 has one and its tab bar
        // is removed from the layout.
        if (pages.length > 1)
            tabs.setupWithViewPager(pager);
        else
            tabs.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the caller by finishing, not by building a parent task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter() {
            // Uses the activity's support fragment manager, so pages made before a recreation are
            // restored by it rather than rebuilt through getItem.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            FragmentSpec page = pages[position];
            // Copies DATA so the page's own arguments, added after it and winning on a shared key,
            // never change the bundle the other pages read.
            Bundle args = data != null ? new Bundle(data) : new Bundle();
            if (page.arguments != null)
                args.putAll(page.arguments);
            // Fragments are made by class name, so each page class needs a public no-argument
            // constructor.
            return Fragment.instantiate(DetailsActivity.this, page.fragmentClass.getName(), args);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A spec with title 0 gives a null title; every case in getPages sets one.
            return pages[position].titleResId != 0 ? getString(pages[position].titleResId) : null;
        }
    }
}
