/*
 * Forwards battery-level callbacks from a ColorInstrument to a managed handler: onBatteryLevel
 * passes its instrument, int and double arguments unchanged to a native method. The static block
 * registers that method with the runtime, and the constructor activates the managed peer for
 * direct instances. refList keeps extra Java objects reachable until cleared.
 */
package mono.com.variable.bluetooth;

public class OnBatteryLevelCaptureListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnBatteryLevelCaptureListener
{
	public static final String __md_methods;
	static {
		// "(Lcom/welnemex/bluetooth/ColorInstrument;ID)V" is a ColorInstrument, an int and a
		// double, returning void. This matches onBatteryLevel's parameter order.
		__md_methods = 
			"n_onBatteryLevel:(Lcom/welnemex/bluetooth/ColorInstrument;ID)V:GetOnBatteryLevel_Lcom_welnemex_bluetooth_ColorInstrument_IDHandler:Com.Variable.Bluetooth.IOnBatteryLevelCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnBatteryLevelCaptureListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnBatteryLevelCaptureListenerImplementor.class, __md_methods);
	}


	public OnBatteryLevelCaptureListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclass instances, since getClass() then returns the subclass
		// rather than this class.
		if (getClass () == OnBatteryLevelCaptureListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnBatteryLevelCaptureListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBatteryLevel (com.welnemex.bluetooth.ColorInstrument p0, int p1, double p2)
	{
		n_onBatteryLevel (p0, p1, p2);
	}

	private native void n_onBatteryLevel (com.welnemex.bluetooth.ColorInstrument p0, int p1, double p2);

	private java.util.ArrayList refList;
	/**
	 * Allocates the list on first use; adding the same object twice keeps two entries, one per
	 * call.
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
