/*
 * Shows a dialog listing nearby Wi-Fi Direct peers and passes a tapped row to the result listener.
 * onCreate restores or creates the device list and looks up the Wi-Fi and P2P managers. onResume
 * registers the broadcast receiver and starts peer discovery, asking for Wi-Fi to be turned on
 * when it is off. Broadcasts then flow through handleP2pState and handlePeerList into the shared
 * devices list that the adapter displays. onPause unregisters the receiver and stops discovery,
 * but keeps the channel until P2P reports it is disabled.
 */
package dialogs;

import app.adapter.DeviceAdapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.util.ArrayList;

public final class DevicePickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener, WifiP2pManager.PeerListListener {

  /**
   * On ENABLED the channel is created on first need and discovery starts; the null action listener
   * means discoverPeers failures go unreported. On DISABLED the channel is dropped, so a new one
   * is initialized at the next ENABLED. Other states, including the -1 default from the receiver,
   * are ignored.
   */
  protected void handleP2pState(int p2pState){
    switch (p2pState){
      case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
      if(!discoveryFinished){
        if(channel == null){
          channel = p2pManager.initialize(getContext(), Looper.getMainLooper(), null);
        }
        if(channel != null){
          p2pManager.discoverPeers(channel, null);
        }
      }
      break;
      case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
      channel = null;
      if(!discoveryFinished){
        // If the request to enable Wi-Fi is refused, discovery can never start, so the dialog
        // closes.
        if(!wifiManager.setWifiEnabled(true)){
          dismiss();
        }
      }
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if(savedInstanceState != null){
      // These keys must match the ones written in onSaveInstanceState.
      devices = savedInstanceState.getParcelableArrayList("esale:devices");
      discoveryFinished = savedInstanceState.getBoolean("esale:discoveryFinished");
    }else{
      // Starts empty with room for six devices; the adapter below wraps this same instance.
      devices = new ArrayList<WifiP2pDevice>(6);
    }
    Context context = getContext();
    receiver = new WifiStateReceiver();
    // The adapter holds the list itself, so onPeersAvailable must change it in place rather than
    // assign a new list.
    adapter = new DeviceAdapter(devices);
    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View layout = inflater.inflate(R.layout.dialog_list, container, false);
    divider = layout.findViewById(R.id.divider);
    (listView = (ListView) layout.findViewById(R.id.list)).setOnItemClickListener(this);
    listView.setOnScrollListener(this);
    listView.setAdapter(adapter);
    return layout;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    adapter = null;
    listener = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaching the listeners and adapter before dropping the reference stops the old view calling
    // back into this fragment.
    listView.setOnItemClickListener(null);
    listView.setOnScrollListener(null);
    listView.setAdapter(null);
    listView = null;
    divider = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Must stay paired with the registration in onResume, because unregistering a receiver that was
    // never registered throws IllegalArgumentException.
    getContext().unregisterReceiver(receiver);
    // The channel is null if discovery never started or if P2P was reported disabled.
    if (channel != null) {
      p2pManager.stopPeerDiscovery(channel, null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // On API 34 and above the receiver is registered with the not-exported flag; older versions
    // use the two-argument call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      getContext().registerReceiver(receiver, receiver.filter, Context.RECEIVER_NOT_EXPORTED);
    }else {
      getContext().registerReceiver(receiver, receiver.filter);
    }
    if (!discoveryFinished) {
      // Without Wi-Fi Direct on the device there is nothing to discover.
      if (p2pManager == null) {
        dismiss();
      } else if (wifiManager.isWifiEnabled()) {
        if (channel == null) {
          channel = p2pManager.initialize(getContext(), Looper.getMainLooper(), null);
        }
        if (channel != null) {
          p2pManager.discoverPeers(channel, null);
        }
      } else {
        // When Wi-Fi is off, enabling it is requested and discovery starts later from the
        // WIFI_P2P_STATE_ENABLED broadcast. From Android 10 this call returns false for most apps,
        // so dismiss() runs.
        if (!wifiManager.setWifiEnabled(true)) {
          dismiss();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("esale:devices", devices);
    outState.putBoolean("esale:discoveryFinished", discoveryFinished);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Keep the dialog's window from interacting with the input method
    final Window window = dialog.getWindow();
    if (window != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A local copy keeps the null check and the call on the same value, since onDestroy clears the field.
    final DialogResultListener listener = this.listener;
    if (listener != null) {
      listener.onListItemClick(this, parent, view, position, id);
    }
  }

  @Override
  public void onPeersAvailable(WifiP2pDeviceList peers) {
    // Clearing then adding leaves exactly the latest snapshot, so peers that are gone disappear:
    // with 3 listed devices and a report of 2, the list ends with 2.
    devices.clear();
    devices.addAll(peers.getDeviceList());
    adapter.refresh();
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    final View divider = this.divider;
    if (visibleItemCount > 0) {
      // The second check runs only when firstVisibleItem is 0, so getChildAt reads child 0. The
      // flag is true only when the list sits exactly at its top.
      final boolean flag = firstVisibleItem == 0 && view.getChildAt(firstVisibleItem).getTop() == 0;
      // The divider is hidden only at the top of the list and shown once content has scrolled
      // under it. When no rows are visible, it is left unchanged.
      final int visibility = flag ? View.INVISIBLE : View.VISIBLE;
      // Skips setVisibility when the state already matches, which avoids redundant work on every
      // scroll event.
      if (visibility != divider.getVisibility()) {
        divider.setVisibility(visibility);
      }
    }
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * Uses the list carried by the broadcast when present. Otherwise it asks the manager to call
   * onPeersAvailable later, which needs a live channel.
   */
  protected void handlePeerList(WifiP2pDeviceList list){
    if(list != null) {
      onPeersAvailable(list);
    }else{
      if(channel != null) {
        p2pManager.requestPeers(channel, this);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private final class WifiStateReceiver extends BroadcastReceiver{

    /**
     * The same filter is used to register the receiver and to ignore any other action in
     * onReceive.
     */
    public final IntentFilter filter;

    public WifiStateReceiver(){
      final IntentFilter filter = new IntentFilter();
      filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
      filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
      this.filter = filter;
    }

    @Override
    public void onReceive(Context context, Intent intent){
      if(intent == null){
        return;
      }
      final String action = intent.getAction();
      if(filter.hasAction(action)){
        switch (action){
          case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
          // The -1 default matches neither case in handleP2pState, so a missing extra is ignored.
          final int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
          handleP2pState(p2pState);
          break;
          case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
          // This can be null, in which case handlePeerList falls back to requesting the peers.
          final WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
          handlePeerList(list);
          break;
        }
      }
    }
  }

  private DeviceAdapter adapter;
  private WifiP2pManager p2pManager;
  private WifiManager wifiManager;
  private WifiStateReceiver receiver;
  private ListView listView;
  private View divider;
  private ArrayList<WifiP2pDevice> devices;
  /**
   * Created lazily in onResume or handleP2pState, and null while P2P is disabled.
   */
  private WifiP2pManager.Channel channel;
  /**
   * While false, resuming or P2P becoming enabled starts discovery. It is saved and restored
   * across recreation under the same key as the device list prefix.
   */
  private boolean discoveryFinished;
}
