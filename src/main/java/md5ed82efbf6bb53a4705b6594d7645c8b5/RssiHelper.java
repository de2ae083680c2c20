/*
 * Receives Bluetooth GATT callbacks and forwards two of them, connection-state changes and remote
 * RSSI reads, to managed handlers through native methods. The static block registers both
 * forwarding methods with the runtime before any instance exists, and the constructor activates
 * the managed peer. refList keeps extra Java objects reachable for as long as this instance lives.
 */
package md5ed82efbf6bb53a4705b6594d7645c8b5;

public class RssiHelper
	extends android.bluetooth.BluetoothGattCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry is a native method name, a JNI signature and a handler getter, separated by
		// colons. (Landroid/bluetooth/BluetoothGatt;II)V means a BluetoothGatt and two ints
		// returning void, which matches both overrides below.
		__md_methods = 
			"n_onConnectionStateChange:(Landroid/bluetooth/BluetoothGatt;II)V:GetOnConnectionStateChange_Landroid_bluetooth_BluetoothGatt_IIHandler\n" +
			"n_onReadRemoteRssi:(Landroid/bluetooth/BluetoothGatt;II)V:GetOnReadRemoteRssi_Landroid_bluetooth_BluetoothGatt_IIHandler\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.Helpers.RssiHelper, AN.Mobile.DeviceConnector.Variable.Android", RssiHelper.class, __md_methods);
	}


	public RssiHelper ()
	{
		super ();
		if (getClass () == RssiHelper.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.Helpers.RssiHelper, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionStateChange (android.bluetooth.BluetoothGatt p0, int p1, int p2)
	{
		n_onConnectionStateChange (p0, p1, p2);
	}

	private native void n_onConnectionStateChange (android.bluetooth.BluetoothGatt p0, int p1, int p2);


	public void onReadRemoteRssi (android.bluetooth.BluetoothGatt p0, int p1, int p2)
	{
		n_onReadRemoteRssi (p0, p1, p2);
	}

	private native void n_onReadRemoteRssi (android.bluetooth.BluetoothGatt p0, int p1, int p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
