/*
 * Shows the app's module navigation drawer with a record count beside each entry and shows or
 * hides entries by license and profile. Database change events, preference changes, license
 * changes, date changes and two file watchers all end in refreshMenuCounts or
 * updateMenuVisibility, which update the NavigationView menu in place. Listeners, watchers and the
 * date receiver are registered in onCreate and released in onDestroy. View references exist only
 * between onCreateView and onDestroyView, so every callback checks them for null first. In
 * two-pane layouts a selected menu item is kept in sync with the activity through
 * onNavigationItemSelected.
 */
package app.ui;

import activities.MainActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ArrayUtils;
import app.util.DateChangeReceiver;
import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.MultiWindowUtil;

import com.mayer.esale3.R;

import content.AppPreferences;
import content.DeviceConfig;
import content.FileWatcher;
import content.ProfileConfig;

import data.AppDatabase;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Locale;

import files.CompanyNames;
import files.ExtensionFilter;
import files.FileUtils;

public final class ModulesFragment extends android.support.v4.app.Fragment
implements
        AppDatabase.ChangeListener, NavigationView.OnNavigationItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LicenseManager.LicenseListener,
        DateChangeReceiver.DateChangeListener
{
    /**
     * Menu items whose counts come from database queries; countForMenuItem returns -1 for these
     * while the database is closed, and onChanged refreshes all of them when the table name is
     * null.
     */
    private static final int[] MENU_ITEMS = {
        R.id.menu_item_modules_agenda,
        R.id.menu_item_modules_tasks,
        R.id.menu_item_modules_documents,
        R.id.menu_item_modules_history,
        R.id.menu_item_modules_clients,
        R.id.menu_item_modules_warehouses,
        R.id.menu_item_modules_confirmations,
        R.id.menu_item_modules_merchandise,
        R.id.menu_item_modules_accounts,
    };

    /**
     * Set to the fragment most recently created in onCreate and returned by getInstance.
     */
    private static ModulesFragment instance;

    private AppDatabase database;
    private LicenseManager accessControl;
    private AppPreferences companyInfo;
    private FileWatcher databaseWatcher;
    private FileWatcher messagesWatcher;
    private DateChangeReceiver syncReceiver;
    private NavigationView navigationView;
    private TextView titleView;
    private TextView subtitleView;
    private ProfileConfig moduleSettings;
    /**
     * True when the activity layout contains content_secondary, meaning the selected module opens
     * beside the menu and the menu keeps one checked item.
     */
    private boolean twoPane;



    /**
     * Counts the .dat files in the directory that holds default.dat, creating that directory first
     * so the count works on a fresh install.
     */
    private int countDatabaseFiles()
    {
        File databaseDir = this.getContext().getDatabasePath("default.dat").getParentFile();
        if(!databaseDir.exists())
        {
            databaseDir.mkdirs();
        }
        return FileUtils.countFiles(databaseDir, new ExtensionFilter("dat"));
    }

    public static ModulesFragment getInstance()
    {
        return ModulesFragment.instance;
    }

    private int countMessageFiles()
    {
        // Each database name gets its own messages subdirectory, made file-name safe with
        // CompanyNames.safeName.
        File messagesDir = new File(this.getContext().getFilesDir(), "messages/"+CompanyNames.safeName(this.database.getDatabaseName()));
        if(!messagesDir.exists())
            messagesDir.mkdirs();

        // Only visible regular files count as messages; subdirectories and hidden files are
        // skipped.
        File[] messageFiles = messagesDir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                return !f.isDirectory() && !f.isHidden();
            }
        });
        // listFiles returns null when the directory cannot be read, which is reported as zero
        // messages.
        return messageFiles != null? messageFiles.length:0;
    }

    /**
     * Returns the badge count for one menu item, or -1 to clear the badge when the database is
     * closed, the query throws IllegalStateException, or the item has no case (for example
     * reports).
     */
    private long countForMenuItem(int menuItemId)
    {
        // The open check applies only to query-backed items; the companies and messages counts
        // read the file system and go on even while the database is closed.
        if(ArrayUtils.contains(MENU_ITEMS, menuItemId))
            if(!this.database.isOpen())
                return -1;
        try
        {
            switch(menuItemId)
            {
                case R.id.menu_item_modules_agenda:
                    // Counts plan rows with status -1 that have no start time or start on today's
                    // local date, so the count changes at midnight and onDateChanged refreshes it.
                    return this.database.queryLong(
                        "SELECT count(*) FROM plan WHERE "+
                        "(datarozpoczecia IS NULL OR "+
                        "datarozpoczecia BETWEEN "+
                        "strftime('%Y-%m-%d 00:00:00', 'now', 'localtime') AND "+
                        "strftime('%Y-%m-%d 23:59:59', 'now', 'localtime')) AND "+
                        "status = -1");

                case R.id.menu_item_modules_tasks:
                    return this.database.queryLong(
                        "SELECT count(*) FROM zadania");

                case R.id.menu_item_modules_confirmations:
                    return this.database.queryLong(
                        "SELECT count(*) FROM potwierdzenia_list");

                case R.id.menu_item_modules_history:
                    return this.database.queryLong(
                        "SELECT count(*) FROM historia_dokumenty_list");

                case R.id.menu_item_modules_clients:
                    return this.database.queryLong(
                        "SELECT count(*) FROM klienci");

                case R.id.menu_item_modules_warehouses:
                    return this.database.queryLong(
                        "SELECT count(*) FROM magazyny");

                case R.id.menu_item_modules_documents:
                    // Every document row counts except those whose flagi value is exactly 4.
                    return this.database.queryLong(
                        "SELECT count(*) FROM dokumenty WHERE flagi != ?",
                        4);

                case R.id.menu_item_modules_merchandise:
                    return this.database.queryLong(
                        "SELECT count(*) FROM towary");

                case R.id.menu_item_modules_accounts:
                    return this.database.queryLong(
                        "SELECT count(*) FROM rozrachunki");

                case R.id.menu_item_modules_companies:
                    return this.countDatabaseFiles();

                case R.id.menu_item_modules_messages:
                    return this.countMessageFiles();
            }
        }
        catch(IllegalStateException err)
        {
            err.printStackTrace();
            FileLogger.logError(err);
        }
        return -1;
    }

    /**
     * Maps a table name from a database change event to the menu item whose count depends on it,
     * ignoring case. Null gives -1, which onChanged reads as all tables changed, and a table with
     * no menu item gives 0.
     */
    private int menuIdForName(String name)
    {
        if(name == null)
            return -1;
        switch(name.toLowerCase(Locale.US))
        {
            case "plan":
                return R.id.menu_item_modules_agenda;
            case "zadania":
                return R.id.menu_item_modules_tasks;
            case "potwierdzenia":
                return R.id.menu_item_modules_confirmations;
            case "historia":
                return R.id.menu_item_modules_history;
            case "klienci":
                return R.id.menu_item_modules_clients;
            case "magazyny":
                return R.id.menu_item_modules_warehouses;
            case "dokumenty":
                return R.id.menu_item_modules_documents;
            case "towary":
                return R.id.menu_item_modules_merchandise;
            case "rozrachunki":
                return R.id.menu_item_modules_accounts;
            case "repozytorium":
                // Reports has no count case, so refreshing it after a repozytorium change clears
                // its badge.
                return R.id.menu_item_modules_reports;
            default:
                return 0; // no menu item for this table
        }
    }

    /**
     * Writes a count into the item's action view, which is expected to be a TextView. Negative
     * counts clear the text; for example 123456 shows as 99999+ and 99999 shows as is.
     */
    private void setMenuItemCount(MenuItem menuItem, long count)
    {
        if(menuItem == null)
            return; // no such menu item
        TextView countView = (TextView) android.support.v4.view.MenuItemCompat.getActionView(menuItem);
        if(countView == null)
            return; // no action view

        if(count >= 0)
        {
            String countString;
            if(count < 100000)
                countString = Long.toString(count);
            else
                countString = "99999+";
            countView.setText(countString);
        }
        else
            countView.setText(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Two-pane mode is detected from the activity layout, so this must run after the
        // activity's views exist.
        this.twoPane = this.getActivity().findViewById(R.id.content_secondary) != null;
        if(this.twoPane)
        {
            // Only in two-pane mode are items in group 0 checkable, and only one at a time.
            this.navigationView.getMenu().setGroupCheckable(
                0, /*checkable*/ true, /*exclusive*/ true);
            // On a fresh start the first item is checked and opened so the secondary pane is not
            // empty; after a restore the saved selection is left as it was.
            if(savedInstanceState == null)
            {
                MenuItem menuItem = this.navigationView.getMenu().getItem(0);
                this.navigationView.setCheckedItem(menuItem.getItemId());
                this.onNavigationItemSelected(menuItem);
            }
        }
        // Runs before the counts so that license and profile hiding is applied when the menu first
        // appears.
        this.updateMenuVisibility();
        if(this.database.isOpen())
        {
            if(!this.database.isDefaultDatabase())
            {
                // The subtitle names the company database and stays blank for the default
                // database.
                this.subtitleView.setText(CompanyNames.safeName(this.database.getDatabaseName()));
            }
            // Null varargs refresh every item in the menu; after a restore the counts are not
            // recomputed here.
            if(savedInstanceState == null)
                this.refreshMenuCounts();
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Every listener, watcher and receiver set up here is released in onDestroy. Adding one here
        // without removing it there leaves it pointing at a dead fragment.
        this.accessControl = LicenseManager.getInstance();
        // Registers with the shared license manager and database singletons, which hold on to this
        // fragment until onDestroy removes it.
        this.accessControl.addListener(this);

        this.database = AppDatabase.getInstance();
        this.database.addListener(this);

        this.companyInfo = new AppPreferences(this.getContext());
        this.companyInfo.registerPreferenceListener(this);

        // Watches the directory holding default.dat so adding or removing a company database
        // updates the companies count.
        this.databaseWatcher = new DatabaseObserver(this,
            this.getContext().getDatabasePath("default.dat").getParent());
        this.databaseWatcher.startWatching();

        // Watches the messages root directory to keep the messages count current.
        this.messagesWatcher = new MessagesObserver(this,
            new File(this.getContext().getFilesDir(), "messages").getPath());
        this.messagesWatcher.startWatching();

        this.syncReceiver = new DateChangeReceiver(this);
        // From Android 14 onward a receiver registered at runtime must state whether it is
        // exported; this one is kept private to the app.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) // 34
        {
            this.getContext().registerReceiver(this.syncReceiver, syncReceiver.filter,
                Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.getContext().registerReceiver(this.syncReceiver, syncReceiver.filter);
        }

        this.moduleSettings = new ProfileConfig(this.getContext());

        // Published last, after all fields used by callbacks are assigned.
        ModulesFragment.instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        // Refreshes the screen configuration cached in DeviceConfig before the layout checks below
        // read it.
        DeviceConfig.update(this.getResources());

        View rootView = inflater.inflate(R.layout.fragment_modules, container, /*attach*/ false);

        this.navigationView = (NavigationView) rootView.findViewById(
            R.id.navigation);
        this.navigationView.setNavigationItemSelectedListener(this);

        // In multi-window mode the menu keeps its single-column list whatever the screen size.
        if(!MultiWindowUtil.isInMultiWindow(this))
        {
            Configuration config = this.getResources().getConfiguration();
            if(DeviceConfig.isLargeScreen(config) && DeviceConfig.isLandscape(config))
            {   /* two-column menu list, header spans both columns */
                // Two columns on large landscape screens; the header at adapter position 0 spans
                // both columns and each menu entry takes one.
                GridLayoutManager listLayout = new GridLayoutManager(this.getContext(), 2);
                listLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                {
                    @Override
                    public int getSpanSize(int position)
                    {
                        return position == 0 /*header*/ ? /*span*/ 2:/*span*/ 1;
                    }
                });
                ((RecyclerView) this.navigationView.getChildAt(/*0 menu*/0)).setLayoutManager(
                    listLayout);
            }
        }

        View headerView = this.navigationView.getHeaderView(/*index*/0);
        this.titleView = (TextView) headerView.findViewById(R.id.text1);
        this.subtitleView = (TextView) headerView.findViewById(R.id.text2);
        // The title is the device name, extended to "device / user" when isActiveFor(2412) holds
        // and a user name is stored.
        this.titleView.setText(this.companyInfo.getDevice());
        if(LicenseManager.isActiveFor(2412))
        {
            String user = this.companyInfo.getUser();
            if(!user.isEmpty())
                this.titleView.setText(this.companyInfo.getDevice()+" / "+user);
        }
        // For license type 66 the title shows a hint from resources, visible whenever the title
        // text is empty.
        if(this.accessControl.getLicenseType() == 66)
            this.titleView.setHint(this.getResources().getString(R.string.prefs_hint_nip_own));

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Mirrors onCreate one to one so no watcher, receiver or listener outlives the fragment.
        this.databaseWatcher.stopWatching();
        this.messagesWatcher.stopWatching();

        this.getContext().unregisterReceiver(this.syncReceiver);

        this.database.removeListener(this);

        this.accessControl.removeListener(this);

        this.companyInfo.unregisterPreferenceListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Drops the listener and view fields so callbacks arriving between onDestroyView and
        // onDestroy find null and skip their UI updates.
        this.navigationView.setNavigationItemSelectedListener(null);
        this.navigationView = null;
        this.subtitleView = null;
        this.titleView = null;
    }

    /* database changed */
    @Override
    public void onChanged(String table, long[] rowIds, boolean isQuery)
    {
        // For example, klienci maps to the clients item and refreshes only that count, an unknown
        // table returns 0 and is ignored, and null returns -1 and refreshes everything.
        int updateMenuItem = this.menuIdForName(table);
        if(updateMenuItem == 0) // table without a menu item
            return;

        if(table == null) // all queriable menu items!
        {
            // The messages count is not in MENU_ITEMS, so it is refreshed separately when every
            // table changes.
            this.refreshMenuCounts(MENU_ITEMS);
            this.refreshMenuCounts(R.id.menu_item_modules_messages);
            return;
        }
        this.refreshMenuCounts(updateMenuItem);
    }

    /* application preferences changed */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences ofPref, String key)
    {
        // Only the database and device keys affect this fragment; other keys fall through without
        // effect.
        switch(key)
        {
            case "general:database":
                // The preference can change while the view is destroyed, so the subtitle may be
                // absent.
                if(this.subtitleView == null)
                    return;
                if(!this.database.isDefaultDatabase())
                {
                    // Uses the new value from the changed preferences rather than the open
                    // database's name.
                    this.subtitleView.setText(CompanyNames.safeName(
                        ofPref.getString(key, null)));
                }
                else
                    this.subtitleView.setText(null);
                break;

            case "general:device":
                if(this.titleView == null)
                    return;
                String deviceName;
                deviceName = ofPref.getString(key, null);
                this.titleView.setText(deviceName);
                break;
        }
    }

    /* deliver click to parent activity */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Returns false when the fragment is detached; otherwise MainActivity.selectModule decides
        // whether the item is shown as selected.
        MainActivity activity = (MainActivity) this.getActivity();
        return activity != null &&
            activity.selectModule(this.navigationView, menuItem.getItemId());
    }

    /* refresh menu item record number */
    protected void refreshMenuCounts(int... menuItemIds)
    {
        if(this.navigationView == null)
            return; // view not available
        Menu menu = this.navigationView.getMenu();
        if(menu == null)
            return; // menu not available
        if(menuItemIds != null && menuItemIds.length > 0)
        {
            long itemRecordCount;
            MenuItem menuItem;

            for(int menuItemId: menuItemIds)
            {
                itemRecordCount = this.countForMenuItem(menuItemId);
                // findItem gives null for ids not in this menu, and setMenuItemCount then does
                // nothing.
                menuItem = menu.findItem(menuItemId);
                this.setMenuItemCount(menuItem, itemRecordCount);
            }
            return;
        }
        /* redo all menu items */
        MenuItem menuItem;
        for(int menuItemIndex=0, count=menu.size(); menuItemIndex<count; menuItemIndex++)
        {
            menuItem = menu.getItem(menuItemIndex);
            this.setMenuItemCount(menuItem, this.countForMenuItem(menuItem.getItemId()));
        }
    }

    /*  hide or show licensed menu items */
    public void updateMenuVisibility()
    {
        ((MainActivity) this.getActivity()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DeviceConfig.update(ModulesFragment.this.getResources());
                
                // The activity's options menu may not exist yet; when it does, the B2B and new
                // document actions are enabled and shown only for license type 66.
                Menu activityControls = ((MainActivity) ModulesFragment.this.getActivity()).optionsMenu;
                if(activityControls != null)
                {
                    try
                    {
                        activityControls.findItem(R.id.menu_item_b2b)
                            .setEnabled(ModulesFragment.this.accessControl.isType(66))
                            .setVisible(ModulesFragment.this.accessControl.isType(66));

                        activityControls.findItem(R.id.menu_item_modules_documents_new)
                            .setEnabled(ModulesFragment.this.accessControl.isType(66))
                            .setVisible(ModulesFragment.this.accessControl.isType(66));
                    }
                    catch(Exception err){}
                }

                if(ModulesFragment.this.navigationView == null)
                    return; // view not available
                Menu menu = ModulesFragment.this.navigationView.getMenu();
                int license = ModulesFragment.this.accessControl.getLicenseType();
                long flags = ModulesFragment.this.accessControl.getFlags();

                /* first ensure everything is visible as default state */
                try
                {
                    // Resets group 0 to visible so items hidden by an earlier license can come
                    // back after an upgrade.
                    menu.setGroupVisible(/*group*/0, /*visible*/true);
                }
                catch(Exception err){}
                /* license gating */
                if(ModulesFragment.this.accessControl.isType(66))
                {
                    TextView titleView = (TextView) ModulesFragment.this.navigationView.getHeaderView(0).findViewById(R.id.text1);
                    // An empty title gets the fallback text resource for license type 66, and the
                    // clients module is hidden for that license.
                    String title = (String) titleView.getText();
                    if(title.isEmpty())
                        titleView.setText(R.string.prefs_hint_nip_own);
                    menu.findItem(R.id.menu_item_modules_clients).setVisible(false);
                }
                // Hide DOCUMENTS if no part of it is available.
                if(!ModulesFragment.this.accessControl.hasFeature(1)
                    && !ModulesFragment.this.accessControl.hasFeature(2)
                    && !ModulesFragment.this.accessControl.hasFeature(4)
                    && !ModulesFragment.this.accessControl.hasFeature(8)
                    && !ModulesFragment.this.accessControl.hasFeature(16)
                    && !ModulesFragment.this.accessControl.hasFeature(32)
                    && !ModulesFragment.this.accessControl.hasFeature(64)
                    && !ModulesFragment.this.accessControl.hasFeature(128))
                {
                    menu.findItem(R.id.menu_item_modules_documents).setVisible(false);
                }

                if(!ModulesFragment.this.accessControl.hasFeature(256))
                {
                    menu.findItem(R.id.menu_item_modules_agenda).setVisible(false);
                    menu.findItem(R.id.menu_item_modules_tasks).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(512))
                {
                    menu.findItem(R.id.menu_item_modules_history).setVisible(false);
                }
                // Warehouses depends on the same flag 4 that also keeps documents visible.
                if(!ModulesFragment.this.accessControl.hasFeature(4))
                {
                    menu.findItem(R.id.menu_item_modules_warehouses).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(1024))
                {
                    menu.findItem(R.id.menu_item_modules_accounts).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(2048))
                {
                    menu.findItem(R.id.menu_item_modules_companies).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(4096))
                {
                    menu.findItem(R.id.menu_item_modules_messages).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(8192))
                {
                    menu.findItem(R.id.menu_item_modules_reports).setVisible(false);
                }
                if(!ModulesFragment.this.accessControl.hasFeature(16384))
                {
                    menu.findItem(R.id.menu_item_modules_confirmations).setVisible(false);
                }

                // Rebuilt on each run so the latest profile settings are read.
                ModulesFragment.this.moduleSettings = new ProfileConfig(ModulesFragment.this.getContext());
                /* profile based menu visibility */
                menu.findItem(R.id.menu_item_modules_agenda).setVisible( (menu.findItem(R.id.menu_item_modules_agenda).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 1) != 0) );
                menu.findItem(R.id.menu_item_modules_tasks).setVisible( (menu.findItem(R.id.menu_item_modules_tasks).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 2) != 0) );
                menu.findItem(R.id.menu_item_modules_documents).setVisible( (menu.findItem(R.id.menu_item_modules_documents).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 4) != 0) );
                menu.findItem(R.id.menu_item_modules_history).setVisible( (menu.findItem(R.id.menu_item_modules_history).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 8) != 0) );
                menu.findItem(R.id.menu_item_modules_clients).setVisible( (menu.findItem(R.id.menu_item_modules_clients).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x10) != 0) );
                menu.findItem(R.id.menu_item_modules_warehouses).setVisible( (menu.findItem(R.id.menu_item_modules_warehouses).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x20) != 0) );
                menu.findItem(R.id.menu_item_modules_merchandise).setVisible( (menu.findItem(R.id.menu_item_modules_merchandise).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x40) != 0) );
                menu.findItem(R.id.menu_item_modules_accounts).setVisible( (menu.findItem(R.id.menu_item_modules_accounts).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x80) != 0) );
                menu.findItem(R.id.menu_item_modules_companies).setVisible( (menu.findItem(R.id.menu_item_modules_companies).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x100) != 0) );
                menu.findItem(R.id.menu_item_modules_messages).setVisible( (menu.findItem(R.id.menu_item_modules_messages).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x200) != 0) );
                menu.findItem(R.id.menu_item_modules_reports).setVisible( (menu.findItem(R.id.menu_item_modules_reports).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x400) != 0) );
                menu.findItem(R.id.menu_item_modules_confirmations).setVisible( (menu.findItem(R.id.menu_item_modules_confirmations).isVisible()) && ((ModulesFragment.this.moduleSettings.getModulesAccessType() & 0x800) != 0) );

                // In two-pane mode the open module must stay reachable, so a checked item that
                // became hidden is swapped for another.
                if(ModulesFragment.this.twoPane)
                {   /* update selected item if no longer visible */
                    for(int selectedItemIndex=0, itemCount=menu.size();
                        selectedItemIndex<itemCount; selectedItemIndex++)
                    {
                        MenuItem menuItem = menu.getItem(selectedItemIndex);
                        if(menuItem.isChecked())
                        {
                            if(!menuItem.isVisible())
                            {   /* next visible item, else the first one */
                                MenuItem newItem = menu.getItem(/*first item*/0);
                                // Searches forward from the hidden item; for example, if item 3 is
                                // checked and hidden and item 4 is visible, item 4 is chosen. Item
                                // 0 is used when nothing after it is visible.
                                for(int itemIndex=selectedItemIndex;
                                    itemIndex<menu.size(); itemIndex++)
                                {
                                    if(menu.getItem(itemIndex).isVisible())
                                    {   newItem = menu.getItem(itemIndex);
                                        break;
                                    }
                                }
                                ModulesFragment.this.navigationView.setCheckedItem(newItem.getItemId());
                                // Also opens the new module in the secondary pane, so the content
                                // matches the checked item.
                                ModulesFragment.this.onNavigationItemSelected(newItem);
                            }
                            // Only the first checked item is handled; the group is exclusive.
                            break;
                        }
                    }
                }
            }
        });
    }

    /* license changed */
    @Override
    public void onLicenseChanged(int licenseType, int newLicenseType, long validUntil, int flags)
    {
        // Refreshes the cached configuration before updateMenuVisibility reads it.
        DeviceConfig.update(this.getResources());
        try
        {
            // Any exception is discarded, including the NullPointerException thrown when the
            // fragment has no activity.
            this.updateMenuVisibility();
        }
        catch(Exception err)
        {
        }
    }

    /* date changed */
    @Override
    public void onDateChanged()
    {
        // Only the agenda count depends on the current date.
        this.refreshMenuCounts(R.id.menu_item_modules_agenda);
    }

    @Override
    public boolean isActive()
    {
        return false;
    }



/** Watches the database files. */
private static final class DatabaseObserver extends FileWatcher
implements Handler.Callback
{
    /**
     * Posts to the main looper so refreshes touch the menu on the UI thread, whatever thread
     * delivers onEvent.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Held weakly so a pending watcher event does not keep a destroyed fragment in memory; a
     * cleared reference turns the refresh into a no-op.
     */
    private WeakReference<ModulesFragment> activityRef;



/** Subscribe to the database directory. */
public DatabaseObserver(ModulesFragment ofActivity, String ofPath)
{
    // Only changes that add, remove or move entries are watched, not content writes.
    super(ofPath, 1984); // MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF
    this.activityRef = new WeakReference<>(ofActivity);

    // Limits events to .dat files, the same kind that countDatabaseFiles counts.
    this.addFilter(
        new ExtensionFilter("dat"));

    this.addFilter(
        new ExtensionFilter("dat"));
}

/** Refresh the companies count on the main thread. */
@Override
public boolean handleMessage(Message message)
{
    // The message's what value is the event mask and is not read; every event ends in the same
    // recount.
    ModulesFragment activity = this.activityRef.get();
    if(activity != null)
        activity.refreshMenuCounts(R.id.menu_item_modules_companies);
    return true;
}

/** Coalesce file system events into one delayed refresh. */
@Override
public void onEvent(int message, String file)
{
    // Cancels any pending refresh and schedules a new one, so a burst of events, such as five
    // files copied within 100 ms, causes one recount after the last event.
    this.handler.removeCallbacksAndMessages(/*everything*/null);
    this.handler.sendEmptyMessageDelayed(message, /*millis*/100);
}

}



/** Watches the messages directory. */
private static final class MessagesObserver extends FileWatcher
implements Handler.Callback
{
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private WeakReference<ModulesFragment> activityRef;



/** Subscribe to the messages directory. */
public MessagesObserver(ModulesFragment ofActivity, String ofPath)
{
    // Same event mask as DatabaseObserver, applied to the messages root directory.
    super(ofPath, 1984); // MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF
    this.activityRef = new WeakReference<>(ofActivity);

    // Uses the same visible, non-directory rule as countMessageFiles, so hidden files and
    // subdirectories do not trigger recounts.
    this.addFilter(new FileFilter()
    {
        public boolean accept(File thatFile)
        {
            return !thatFile.isDirectory()
                && !thatFile.isHidden();
        }
    });
}

/** Refresh the messages count on the main thread. */
@Override
public boolean handleMessage(Message message)
{
    ModulesFragment activity = this.activityRef.get();
    if(activity != null)
        activity.refreshMenuCounts(R.id.menu_item_modules_messages);
    return true;
}

/**
 * Delays the recount by 100 ms after the last event, replacing any refresh already pending.
 */
@Override
public void onEvent(int message, String file)
{
    this.handler.removeCallbacksAndMessages(/*everything*/null);
    this.handler.sendEmptyMessageDelayed(message, /*millis*/100);
}

}

}
