package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import app.ActionModeActivity;
import app.ui.ModulesFragment;
import app.util.LicenseManager;

import com.mayer.esale3.R;

import data.AppDatabase;
import data.FragmentSpec;

/**
 * The launcher: the module list (ModulesFragment) and the selected module, beside the list (two
 * panes, when the layout has content_secondary) or over it, Back returning to the list.
 */
public final class MainActivity extends ActionModeActivity implements FragmentManager.OnBackStackChangedListener {

    private static MainActivity instance;

    /** The module list's navigation view. */
    public NavigationView navigationView;
    /** The options menu; ModulesFragment shows its B2B items. */
    public Menu optionsMenu;

    private FloatingActionButton fab;
    private boolean twoPane;
    /** Menu item of the module shown, 0 for none. */
    private int moduleId;
    /** A module selected while the state was saved, opened on resume. */
    private int pendingModuleId;
    private boolean pendingAutoRun;

    /**
     * The live instance, null when there is none.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The fragment each module menu item opens; null leaves the item as the menu has it. A module
     * fragment that comes into the build adds its case here, e.g.
     * {@code case R.id.menu_item_modules_documents: return new FragmentSpec(DocumentsFragment.class, R.string.modules_documents, 0, 0, null);}
     */
    private static FragmentSpec getModule(int itemId) {
        switch (itemId) {
            case R.id.menu_item_modules_documents: return new FragmentSpec(app.ui.DocumentsFragment.class, R.string.modules_documents, 0, 0, null);
            case R.id.menu_item_modules_history: return new FragmentSpec(app.ui.DocumentHistoryFragment.class, R.string.title_history, 0, 0, null);
            case R.id.menu_item_modules_exchange: return new FragmentSpec(app.ui.SyncFragment.class, R.string.title_exchange, 0, 0, null);
            case R.id.menu_item_modules_agenda: return new FragmentSpec(app.ui.AgendaFragment.class, R.string.modules_agenda, 0, 0, null);
            case R.id.menu_item_modules_confirmations: return new FragmentSpec(app.ui.ConfirmationListFragment.class, R.string.modules_confirmations, 0, 0, null);
            case R.id.menu_item_modules_clients: return new FragmentSpec(app.ui.ClientListFragment.class, R.string.modules_clients, 0, 0, null);
            case R.id.menu_item_modules_warehouses: return new FragmentSpec(app.ui.WarehousePickerFragment.class, R.string.modules_warehouses, 0, 0, null);
            case R.id.menu_item_modules_merchandise: return new FragmentSpec(app.ui.MerchandiseListFragment.class, R.string.title_merchandise, 0, 0, null);
            case R.id.menu_item_modules_reports: return new FragmentSpec(app.ui.ReportsFragment.class, R.string.modules_reports, 0, 0, null);
            case R.id.menu_item_modules_tasks: return new FragmentSpec(app.ui.TaskListFragment.class, R.string.modules_tasks, 0, 0, null);
            case R.id.menu_item_modules_accounts: return new FragmentSpec(app.ui.AccountListFragment.class, R.string.title_accounts, 0, 0, null);
            case R.id.menu_item_modules_companies: return new FragmentSpec(app.ui.CompanyListFragment.class, R.string.modules_companies, 0, 0, null);
            case R.id.menu_item_modules_messages: return new FragmentSpec(app.ui.MessageListFragment.class, R.string.modules_messages, 0, 0, null);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The module list counts the records of the company database.
        AppDatabase.getInstance().openDefault(this);
        // The saved licence key sets the licence type and features the modules follow.
        LicenseManager.getInstance().readLicenseType();

        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        fab = (FloatingActionButton) findViewById(R.id.fab);
        twoPane = findViewById(R.id.content_secondary) != null;

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content, new ModulesFragment(), "fragment:modules")
                    .commit();
            // Tells data.ReminderReceiver the app has started: it shows due reminders and sets
            // the next alarm (alarms are dropped when the app is force-stopped).
            sendBroadcast(new Intent("com.mayer.esale3.action.PACKAGE_STARTED").setPackage(getPackageName()));
        } else {
            moduleId = savedInstanceState.getInt("esale:module");
        }
        updateTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        navigationView = (NavigationView) findViewById(R.id.navigation);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingModuleId != 0) {
            int itemId = pendingModuleId;
            pendingModuleId = 0;
            selectNavigationItem(navigationView, itemId, pendingAutoRun, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("esale:module", moduleId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        if (instance == this)
            instance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        optionsMenu = menu;
        // The list set its items before this menu existed.
        ModulesFragment modules = (ModulesFragment) getSupportFragmentManager().findFragmentByTag("fragment:modules");
        if (modules != null && modules.getView() != null)
            modules.updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_item_modules_documents_new:
                selectNavigationItem(navigationView, R.id.menu_item_modules_documents, true, false);
                return true;
            case R.id.menu_item_b2b:
                selectNavigationItem(navigationView, R.id.menu_item_modules_exchange, false, false);
                return true;
            case R.id.menu_item_settings:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {
        if (twoPane)
            return;
        // The first entry is named by the module's menu item. Back to the list, the module's
        // title and buttons go.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            moduleId = Integer.parseInt(fragmentManager.getBackStackEntryAt(0).getName());
        } else {
            moduleId = 0;
            fab.hide();
        }
        updateTitle();
    }

    /**
     * A module list click: opens the module.
     */
    public boolean selectModule(NavigationView navigationView, int itemId) {
        return selectNavigationItem(navigationView, itemId, false, false);
    }

    /**
     * Opens the module of a menu item; false when it has none.
     *
     * @param autoRun      the module starts its work at once (exchange: the sync; documents: a new
     *                     document)
     * @param bringToFront brings this activity to the front, over the one calling
     */
    public boolean selectNavigationItem(NavigationView navigationView, int itemId, boolean autoRun, boolean bringToFront) {
        FragmentSpec module = getModule(itemId);
        if (module == null)
            return false;

        if (bringToFront)
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            pendingModuleId = itemId;
            pendingAutoRun = autoRun;
            return true;
        }

        Fragment fragment = Fragment.instantiate(this, module.fragmentClass.getName(), module.arguments);
        // A module that starts its work at once takes autoRun here, one line each.
        if (fragment instanceof app.ui.SyncFragment) ((app.ui.SyncFragment) fragment).autoRun = autoRun;
        if (autoRun && fragment instanceof app.ui.DocumentsFragment) ((app.ui.DocumentsFragment) fragment).dualPane = true;

        if (twoPane) {
            if (navigationView != null)
                navigationView.setCheckedItem(itemId);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_secondary, fragment, "fragment:module")
                    .commit();
        } else {
            // One module over the list at a time; the list stays, hidden, for Back.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .hide(fragmentManager.findFragmentByTag("fragment:modules"))
                    .add(R.id.content, fragment, "fragment:module")
                    .addToBackStack(Integer.toString(itemId))
                    .commit();
        }
        moduleId = itemId;
        updateTitle();
        return true;
    }

    private void updateTitle() {
        FragmentSpec module = getModule(moduleId);
        if (module != null && module.titleResId != 0)
            setTitle(module.titleResId);
        else
            setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!twoPane && module != null);
    }
}
