/*
 * Forwards disconnect callbacks to a managed handler, passing the BluetoothDevice argument
 * straight to a native method. The static block registers that method with the runtime, and the
 * constructor activates the managed peer only for direct instances of this class.
 */
package mono.com.variable.bluetooth;

public class OnDisconnectListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnDisconnectListener
{
	public static final String __md_methods;
	static {
		// Unlike the other listeners in this package, this signature takes an
		// android.bluetooth.BluetoothDevice rather than a ColorInstrument.
		__md_methods = 
			"n_onDisconnect:(Landroid/bluetooth/BluetoothDevice;)V:GetOnDisconnect_Landroid_bluetooth_BluetoothDevice_Handler:Com.Variable.Bluetooth.IOnDisconnectListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnDisconnectListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnDisconnectListenerImplementor.class, __md_methods);
	}


	public OnDisconnectListenerImplementor ()
	{
		super ();
		if (getClass () == OnDisconnectListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnDisconnectListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDisconnect (android.bluetooth.BluetoothDevice p0)
	{
		n_onDisconnect (p0);
	}

	private native void n_onDisconnect (android.bluetooth.BluetoothDevice p0);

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
