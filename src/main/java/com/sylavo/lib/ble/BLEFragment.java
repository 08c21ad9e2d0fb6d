package com.sylavo.lib.ble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Headless fragment kept across activity restarts that starts and binds BLEService and talks to it
 * through Messengers. It keeps one BLEHandler per device address.
 */
public class BLEFragment extends Fragment {
  private final static String TAG = BLEFragment.class.getSimpleName();

  // Callback fragment listener
  private OnBLEFragmentInteractionListener mListener;
  private boolean bBLEAvailable = false;

  /** Message Listener
   *
   * Forwards messages from BLE Service to the fragment listener
   */
  private static final class BLEServiceHandler extends Handler {
    /**
     * Weak so a queued service message cannot keep a destroyed fragment alive.
     */
    WeakReference<BLEFragment> mBLEFragmentRef; // Preventing strong reference that leaks

    BLEServiceHandler(BLEFragment fragment) {
      setBLEFragment(fragment);
    }

    void setBLEFragment(BLEFragment fragment) {
      mBLEFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      Bundle BLEBundle = msg.getData();

      BLEFragment bleFragment = mBLEFragmentRef.get();
      // Messages that arrive while the fragment is detached are dropped here, unlike BLEHandler,
      // which buffers them. A cleared reference also ends up returning, because the listener below
      // is then null.
      if (bleFragment != null && bleFragment.isDetached()) return;

      // Directly forward the message to fragment listener
      final OnBLEFragmentInteractionListener fragListener = bleFragment != null ? bleFragment.mListener : null;
      if (fragListener == null) return;

      // Codes are the replies the service sends to the messenger registered with
      // MSG_SERVICE_BOUND. Unknown codes go to the base Handler.
      switch (msg.what) {
        case BLEService.MSG_INITIALIZE_FAILURE :
          Log.e(TAG, "Unable to initialize Bluetooth");
          break;

        case BLEService.MSG_CONNECT_FAILURE :
          if (bleFragment != null) {
            // The handler for the failed address is reported and then dropped from the list, so a
            // later connectDevice for that address can add a new one.
            BLEHandler bleHandler = bleFragment.findBTHandlerByAddress(BLEBundle.getString("BLEDeviceAddress"));
            fragListener.onFailToConnectDevice(bleHandler.getDeviceAddress(), bleHandler.getDeviceName());
            bleFragment.arrayBTHandler.remove(bleHandler);
          }
          break;

        case BLEService.MSG_REMOTE_DEVICE_FOUND :
          fragListener.onRemoteDeviceFound(BLEBundle.getString("BLEDeviceAddress"), BLEBundle.getString("BLEDeviceName"));
          break;

        case BLEService.MSG_DEVICE_DISAPPEAR :
          fragListener.onRemoteDeviceDisappear(BLEBundle.getString("BLEDeviceAddress"));
          break;

        case BLEService.MSG_BLUETOOTH_ENABLED :
          fragListener.onBluetoothEnabled();
          break;

        case BLEService.MSG_BLUETOOTH_DISABLED :
          fragListener.onBluetoothDisabled();
          break;

        case BLEService.MSG_DEVICE_CONNECTED_LIST :
          // For this reply the "BLEDeviceAddress" key holds a list of addresses, not a single
          // string.
          ArrayList<String> strArray = BLEBundle.getStringArrayList("BLEDeviceAddress");
          fragListener.onGetConnectedDevice(strArray);
          break;

        case BLEService.MSG_PERMISSION_DENIED :
          fragListener.onBLERequiredPermissionDenied();
          break;

        default:
          super.handleMessage(msg);
      }
    }
  }

  /** Local Handler that connect to BLE device
   *   - Initialize with the owner fragment and the device class name
   */
  public static abstract class BLEHandler extends Handler {
    protected final WeakReference<BLEFragment> mBLEFragmentRef; // Preventing strong reference that leaks
    // Pending message buffer for handler
    private LinkedList<Message> pendingMessageList = new LinkedList<>();

    public String getDeviceName() { return mBTBundle.getString("BLEDeviceName");}
    public void setDeviceName(String strName) { mBTBundle.putString("BLEDeviceName", strName); }
    public String getDeviceAddress() {
      String strDeviceAddress = mBTBundle.getString("BLEDeviceAddress");
      // Returns "" instead of null, so callers can call equals on the result, as
      // findBTHandlerByAddress does.
      return strDeviceAddress == null ? "":strDeviceAddress;
    }
    public void setDeviceAddress(String strAddress) { mBTBundle.putString("BLEDeviceAddress", strAddress); }

    private Bundle mBTBundle = new Bundle();
    /** Copy of the device bundle sent to BLE Service */
    protected Bundle getBTBundle() {
      // Copied so later setDeviceName or setDeviceAddress calls do not change a bundle already
      // attached to a sent message.
      return new Bundle(mBTBundle);
    }

    public BLEHandler(BLEFragment ownerFragment, String strDeviceClass) {
      mBLEFragmentRef = new WeakReference<>(ownerFragment);
      mBTBundle.putString("BTDeviceClassName", strDeviceClass);
    }

    /**
     * Public handle message defers the given message in the pending message list when underlying
     * fragment is detached and handle them in order when it is restored.
     *
     */
    @Override
    public void handleMessage(Message msg) {
      final BLEFragment ownerFragment = mBLEFragmentRef.get();
      if (ownerFragment == null) return;

      // While the owner is detached, copies of the messages (the looper recycles msg) are
      // buffered and replayed in order by processPendingMessage from onStart.
      if (ownerFragment.isDetached()) { pendingMessageList.add(Message.obtain(msg)); }
      else {
        /* Special message to remove the handler from the owner fragment */
        if (msg.what == BTDevice.MSG_ON_DEVICE_DISCONNECTED) { ownerFragment.removeDevice(this); }
        handleMessageWithBuffer(msg);
      }
    }

    void processPendingMessage() {
      // Drains the buffer through handleMessage, so a remove-handler message also drops this
      // handler. onStart calls this only when the service is already bound.
      while(!pendingMessageList.isEmpty()) { handleMessage(pendingMessageList.poll()); }
    }
    /**
     * Implement BLE custom message distribution here
     *
     */
    public abstract void handleMessageWithBuffer(Message msg);
  }

  /**
   * Callback Event Listener for BLE related events
   * OnBLEFragmentInteractionListener interface
   *   - onBLEServiceBind()
   *   - onBluetoothEnabled()
   *   - onBluetoothDisabled()
   *   - onBLERequiredPermissionDenied()
   *   - onFailToConnectDevice(deviceInfo)
   *   - onRemoteDeviceFound(deviceInfo)
   *   - onRemoteDeviceDisappear(deviceInfo)
   *   - onGetConnectedDevice(strArray)
   */
  public interface OnBLEFragmentInteractionListener {
    // Callback when binding to BLE Service
    void onBLEServiceBind();
    // Callback when Bluetooth is enabled
    void onBluetoothEnabled();
    // Callback when Bluetooth is disabled
    void onBluetoothDisabled();
    // Callback when the requirement of Bluetooth permission is denied
    void onBLERequiredPermissionDenied();
    // Callback when a device fails to connect
    void onFailToConnectDevice(String strAddress, String strDeviceName);
    // Callback when a device is scanned
    void onRemoteDeviceFound(String strAddress, String strDeviceName);
    // Callback when a remote device disappear from scanning
    void onRemoteDeviceDisappear(String strAddress);
    // Callback when client get connected device list
    void onGetConnectedDevice(ArrayList<String> strArray);
  }

  // Whether a device scan is active
  private boolean bScanning = false;
  // Whether bindService has been asked, so onDestroy unbinds even before onServiceConnected
  private boolean bBound = false;
  // Bound Bluetooth Service messenger and the messenger receiving its replies
  public Messenger boundLeService;
  public Messenger mBLEServiceMessenger;

  /** CustomBLEController Handler Listener to communicate with Service */
  private ArrayList<BLEHandler> arrayBTHandler = new ArrayList<>();
  private ArrayList<Bundle> arrayBTBundle = new ArrayList<>();
  private BLEServiceHandler mBLEServiceHandler;

  /** Local Service Connection */
  private ServiceConnection mServiceConnection = new ServiceConnection() {
    // Order matters: the reply messenger is registered (MSG_SERVICE_BOUND) before init
    // (MSG_INITIALIZE_BLE), so init replies reach mBLEServiceHandler. Foreground handlers are
    // reconnected next, then queued background bundles, then the connected-device list is
    // requested.
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service is established, receive callback boundLeService which allow fragment send message to BLEService
      boundLeService = new Messenger(service);
      // Bound Fragment Listener to communicate with Activity
      if (mBLEServiceHandler == null) {
        mBLEServiceHandler = new BLEServiceHandler(BLEFragment.this);
      }else {
        mBLEServiceHandler.setBLEFragment(BLEFragment.this);
      }
      // Register Messenger
      if (mBLEServiceMessenger == null) { mBLEServiceMessenger = new Messenger(mBLEServiceHandler); }
      sendServiceMessage(BLEService.MSG_SERVICE_BOUND, null, mBLEServiceMessenger);
      // Initialize BLE Service
      sendServiceMessage(BLEService.MSG_INITIALIZE_BLE, null);
      // Establish connection with device
      if (arrayBTHandler.size() != 0) {
        for (BLEHandler mBTHandler:arrayBTHandler) {
          // Each handler gets its own reply Messenger, so device messages go straight to that
          // handler.
          sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, mBTHandler.getBTBundle(), new Messenger(mBTHandler));
        }
      }
      // Establish connection with background devices
      if (arrayBTBundle.size() != 0) {
        Iterator<Bundle> bundleIterator = arrayBTBundle.iterator();
        while (bundleIterator.hasNext()) {
          Bundle BTBundle = bundleIterator.next();
          sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, BTBundle, null);
          // Each bundle is removed once sent, so a later rebind does not send it again.
          bundleIterator.remove();
        }
      }
      // Request connected device
      sendServiceMessage(BLEService.MSG_GET_DEVICE_CONNECTED, null);

      if (mListener != null) { mListener.onBLEServiceBind(); }
    }
    public void onServiceDisconnected(ComponentName className) {
      // Only the binder is cleared. Handlers stay in arrayBTHandler, so the next
      // onServiceConnected reconnects them.
      boundLeService = null;
    }
  };

  public BLEFragment() {
    // Required empty public constructor
  }

  /**
   * The listener is not saved in arguments. A fragment re-created through the empty constructor
   * has no listener until setInteractionListener is called.
   */
  public static BLEFragment newInstance(OnBLEFragmentInteractionListener listener) {
    BLEFragment fragment = new BLEFragment();
    fragment.mListener = listener;
    return fragment;
  }

  /**
   * Set fragment listener
   * (BLE related message listener)
   *
   */
  public void setInteractionListener(OnBLEFragmentInteractionListener listener) {
    mListener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retain this fragment through activity restart
    setRetainInstance(true);
    // Start BLE Service
    startService();
  }

  @Override
  public void onStart() { // Bind to service and establish connection with Activity
    super.onStart();
    // Check if Bluetooth LE is available; later operations are skipped when it is not
    Activity parentActivity = getActivity();
    // With no activity attached, bBLEAvailable keeps its previous value.
    if ( parentActivity != null ) { bBLEAvailable = parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }
    // Prepare variables for consequent operations
    if ( bBLEAvailable ) {
      // If not bound, binding is requested and onServiceConnected resends the connections.
      // Buffered handler messages are replayed only when already bound.
      if( boundLeService == null ) bindService();
      // Process device related messages
      // A copy is walked, since a replayed remove-handler message takes its handler off the list.
      else { for (BLEHandler BTHandler:new ArrayList<>(arrayBTHandler)) {  BTHandler.processPendingMessage(); } }
      // Process BLE related message
      if (mBLEServiceHandler != null) { mBLEServiceHandler.setBLEFragment(this); }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // While connected: stop the continuous scan and disconnect foreground devices. A binding
    // requested at all is then released through the same application context used to bind.
    if( boundLeService != null ) {
      if (bScanning) { stopContinuousDeviceScanning(); }
      // Disconnect all foreground device(s)
      disconnectAllForegroundDevice();
    }
    // Unbind BLEFragment from BLE Service
    Activity parentActivity = getActivity();
    if (bBound && parentActivity != null) {
      parentActivity.getApplicationContext().unbindService(mServiceConnection);
      bBound = false;
    }
    boundLeService = null;
  }

  /**
   * If no handler matches, remove(null) leaves the list unchanged.
   */
  public void removeBTHandlerByAddress(final String strAddress) {
    BLEHandler bleHandler = findBTHandlerByAddress(strAddress);
    arrayBTHandler.remove(bleHandler);
  }

  public BLEHandler findBTHandlerByAddress(final String strAddress) {
    for(BLEHandler bleHandler: arrayBTHandler) {
      // Exact, case-sensitive match; the first handler with that address is returned.
      if (bleHandler.getDeviceAddress().equals(strAddress)) { return bleHandler; }
    }
    return null;
  }

  private void removeDevice(BLEHandler bleHandler) {
    arrayBTHandler.remove(bleHandler);
  }

  /**
   * List of device handlers
   * This is provided for application to design custom logic of accessing the devices
   *
   */
  public final ArrayList<BLEHandler> getBTHandlerList() { return  arrayBTHandler; }
  /**
   * Internal Service Operation
   * Allow internal send message
   *
   */
  public void sendServiceMessage(int iMsg, Bundle BTBundle, Messenger replyHandler) {
    // Messages are silently dropped while unbound. Only arrayBTHandler and arrayBTBundle are
    // resent after binding.
    if (boundLeService == null) return;

    Message msg = Message.obtain(null, iMsg,0, 0);
    msg.setData(BTBundle);
    msg.replyTo = replyHandler;
    try {
      boundLeService.send(msg);
    }
    catch (RemoteException e) {
      // A failed send is only logged; callers get no result.
      e.printStackTrace();
    }
  }
  public void sendServiceMessage(int iMsg, Bundle BTBundle) {
    sendServiceMessage(iMsg, BTBundle, null);
  }
  /**
   * External Service Operation
   * Availability of Bluetooth
   *
   */
  public boolean isBLEAvailable() {
    return bBLEAvailable;
  }

  /**
   * Started as well as bound, so the service keeps running after the fragment unbinds in
   * onDestroy.
   */
  public void startService() {
    Activity parentActivity = getActivity();
    if (parentActivity != null) {
      Intent BLEIntent = new Intent(parentActivity, BLEService.class);
      parentActivity.getApplicationContext().startService(BLEIntent);
    }
  }

  private void bindService() {
    Activity parentActivity = getActivity();
    if (parentActivity != null) {
      Intent BLEIntent = new Intent(parentActivity, BLEService.class);
      // Bound through the application context, so the binding does not belong to a single activity
      // instance.
      bBound |= parentActivity.getApplicationContext().bindService(BLEIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  public void connectDevice(BLEHandler bleHandler) {
    // Ignore operation when BLE is unavailable
    if (!bBLEAvailable) return;
    // Continue the device connect sequence
    BLEHandler existingHandler = null;
    // There is no break, but any match is enough to skip connecting.
    for(BLEHandler BTHandle : arrayBTHandler) {
      if(BTHandle.getDeviceAddress().equals(bleHandler.getDeviceAddress())) { existingHandler = BTHandle; }
    }
    // Connect only when no handler exists for this address
    if(existingHandler == null) {
      // A handler whose address is already in the list is ignored; the existing handler is kept.
      arrayBTHandler.add(bleHandler);
      // Connect to device
      if (boundLeService == null) { bindService(); }
      else { sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, bleHandler.getBTBundle(), new Messenger(bleHandler)); }
    }
  }

  public void connectDeviceBackground(Bundle bundle) {
    // Ignore operation when BLE is unavailable
    if (!bBLEAvailable) return;
    // Continue the device connect sequence
    startService();
    // Any foreground handler for this address is dropped before handing the device to a background
    // connection.
    removeBTHandlerByAddress(bundle.getString("BLEDeviceAddress"));
    if (boundLeService == null) {
      // Sent with MSG_CONNECT_DEVICE_BACKGROUND here when bound, or by onServiceConnected once bound.
      arrayBTBundle.add(bundle); // Sent by mServiceConnection once the service is bound
      bindService();
    } else { sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, bundle, null); }
  }

  public void disconnectAllForegroundDevice() {
    sendServiceMessage(BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE, null);
  }

  public void disconnectAllDevice() {
    for (BLEHandler BTHandle : arrayBTHandler) { disconnectDevice(BTHandle); }
  }

  public void disconnectDevice(BLEHandler bleHandler) {
    if (bleHandler != null) sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, bleHandler.getBTBundle());
  }

  public void activateDeviceScan(String strTargetedUUID) {
    // Ignore operation when BLE is unavailable
    if (!bBLEAvailable) return;
    // Continue the device scan sequence
    Bundle bundle = new Bundle();
    bundle.putString("BLETargetedService", strTargetedUUID);
    sendServiceMessage(BLEService.MSG_ACTIVATE_SCAN, bundle);
    bScanning = true;
  }

  public void activateContinuousDeviceScan(String strTargetedUUID) {
    // Ignore operation when BLE is unavailable
    if (!bBLEAvailable) return;
    // Continue the device scan sequence
    Bundle bundle = new Bundle();
    bundle.putString("BLETargetedService", strTargetedUUID);
    sendServiceMessage(BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN, bundle);
    bScanning = true;
  }

  public void stopDeviceScanning() {
    // Ignore operation when BLE is unavailable and no scan is active
    if (!bBLEAvailable && !bScanning) return;
    // Continue the device stop scanning sequence
    sendServiceMessage(BLEService.MSG_STOP_SCAN, null);
    bScanning = false;
  }

  public void stopContinuousDeviceScanning() {
    // Ignore operation when BLE is unavailable
    if (!bBLEAvailable) return;
    // Continue the device stop scanning sequence
    sendServiceMessage(BLEService.MSG_STOP_CONTINUOUS_SCAN, null);
    bScanning = false;
  }
}
