/*
 * Shows the settings section headers in a NavigationView and, when one is tapped, asks the hosting
 * PreferenceActivity to open that section. On large portrait screens outside multi-window the
 * headers form a two-column grid. When the activity has a secondary content pane, the headers
 * become single-choice and the first one is opened on first launch. Which entries are visible
 * depends on the LicenseManager singleton; updateMenuVisibility runs after setup and again on each
 * license change while the listener is registered.
 */
package app.ui;

import activities.PreferenceActivity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.DeviceConfig;
import app.util.LicenseManager;
import app.util.MultiWindowUtil;

public final class PreferencesHeadersFragment extends android.support.v4.app.Fragment implements NavigationView.OnNavigationItemSelectedListener, LicenseManager.LicenseListener {
	private NavigationView headersView;
	private LicenseManager preferenceManager;
	/**
	 * Set in onActivityCreated and read by updateMenuVisibility, which must therefore run after
	 * it.
	 */
	private boolean twoPane;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		preferenceManager = LicenseManager.getInstance();
		// Registered here and removed in onDestroy, so the singleton does not keep notifying a destroyed
		// fragment.
		preferenceManager.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		headersView = (NavigationView)inflater.inflate(R.layout.fragment_preference_headers, container, false);
		headersView.setNavigationItemSelectedListener(this);

		Configuration config = getResources().getConfiguration();
		if (!MultiWindowUtil.isInMultiWindow(this)
			&& DeviceConfig.isLargeScreen(config) && !DeviceConfig.isLandscape(config)) {
			// Two columns, with the span lookup below giving the first header the full width.
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// the first header spans both columns
					return (position == 0 ? 2 : 1);
				}
			});

			// The cast assumes the NavigationView's first child is the RecyclerView that holds its
			// menu.
			RecyclerView rv = (RecyclerView)headersView.getChildAt(0);
			rv.setLayoutManager(layoutManager);
		}

		return headersView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
		twoPane = (getActivity().findViewById(R.id.content_secondary) != null);
		
		if (twoPane) {
			// Makes the group single-choice, so checking one header unchecks the others.
			headersView.getMenu().setGroupCheckable(R.id.menu_item_preferences, true, true);
			// On recreation the first header is not forced again.
			if (savedState == null) {
				// select first item
				MenuItem menuItem = headersView.getMenu().getItem(0);
				headersView.setCheckedItem(menuItem.getItemId());
				onNavigationItemSelected(menuItem);
			}
		}
		
		updateMenuVisibility();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		preferenceManager.removeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		headersView.setNavigationItemSelectedListener(null);
		headersView = null;
	}

	public void updateMenuVisibility() {
		Menu menu = headersView.getMenu();
		
		// Group 0 becomes visible for any license type other than 0; this method never hides it.
		if (preferenceManager.getLicenseType() != 0) {
			menu.setGroupVisible(0, true);
		} 

		// Items are only ever hidden here, never re-shown, so a license that gains a feature later
		// does not bring an entry back while this view lives.
		if (!LicenseManager.getInstance().hasFeature(65536)) {
			menu.findItem(R.id.menu_item_printers).setVisible(false);
		}

		if (!LicenseManager.getInstance().hasFeature(131072)) {
			menu.findItem(R.id.menu_item_fiscal_printers).setVisible(false);
		}

		if (!LicenseManager.getInstance().hasFeature(65536)
		|| !LicenseManager.getInstance().hasFeature(4194304)) {
			menu.findItem(R.id.menu_item_pdf_printers).setVisible(false);
		}

		// License type 66 hides the barcode, FTP and backup entries whatever its feature bits.
		if (!LicenseManager.getInstance().hasFeature(2097152)
		|| LicenseManager.getInstance().isType(66)) { 
			menu.findItem(R.id.menu_item_barcodes).setVisible(false);
		}

		if (LicenseManager.getInstance().isType(66)) {
			menu.findItem(R.id.menu_item_ftp).setVisible(false);
		}

		if (LicenseManager.getInstance().isType(66)) {
			menu.findItem(R.id.menu_item_backup_restore).setVisible(false);
		}

		// If the checked header was just hidden, the first header is checked and opened instead;
		// the loop stops at the first checked item it finds.
		if (twoPane) {
			int itemCount = menu.size();
			for (int i = 0; i < itemCount; i++) {
				MenuItem item = menu.getItem(i);
				if (item.isChecked()) {
					if (!item.isVisible()) {
						// automatically select first item
						MenuItem menuItem = menu.getItem(0);
						headersView.setCheckedItem(menuItem.getItemId());
						onNavigationItemSelected(menuItem);
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The cast assumes the host is PreferenceActivity; its return value decides whether the
		// tapped header shows as selected.
		return ((PreferenceActivity)getActivity()).selectPreference(id);
	}

	@Override
	public void onLicenseChanged(int newLicense, int keyCode, long hash, int features) {
		// The callback arguments are ignored; visibility is re-read from the LicenseManager
		// singleton.
		updateMenuVisibility();
	}
}
