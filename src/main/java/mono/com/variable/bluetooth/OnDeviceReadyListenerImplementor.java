/*
 * Forwards device-ready callbacks from a ColorInstrument to a managed handler by handing the
 * instrument unchanged to a native method. The static block registers that method, and the
 * constructor activates the managed peer only for direct instances of this class.
 */
package mono.com.variable.bluetooth;

public class OnDeviceReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnDeviceReadyListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDeviceReady:(Lcom/welnemex/bluetooth/ColorInstrument;)V:GetOnDeviceReady_Lcom_welnemex_bluetooth_ColorInstrument_Handler:Com.Variable.Bluetooth.IOnDeviceReadyListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnDeviceReadyListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnDeviceReadyListenerImplementor.class, __md_methods);
	}


	public OnDeviceReadyListenerImplementor ()
	{
		super ();
		// A subclass instance fails this exact-class test, so this constructor does not activate
		// it.
		if (getClass () == OnDeviceReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnDeviceReadyListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDeviceReady (com.welnemex.bluetooth.ColorInstrument p0)
	{
		n_onDeviceReady (p0);
	}

	private native void n_onDeviceReady (com.welnemex.bluetooth.ColorInstrument p0);

	private java.util.ArrayList refList;
	/**
	 * Only the first call allocates the list; later calls append, so each call adds one entry.
	 */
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
