/*
 * Forwards button-press callbacks from a ColorInstrument to a managed handler by passing the
 * instrument unchanged to a native method registered in the static block. The constructor
 * activates the managed peer only when the instance's class is exactly this one.
 */
package mono.com.variable.bluetooth;

public class OnButtonPressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnButtonPressListener
{
	public static final String __md_methods;
	static {
		// (Lcom/welnemex/bluetooth/ColorInstrument;)V is one ColorInstrument argument with a void
		// return, the same shape as onButtonPress.
		__md_methods = 
			"n_onButtonPress:(Lcom/welnemex/bluetooth/ColorInstrument;)V:GetOnButtonPress_Lcom_welnemex_bluetooth_ColorInstrument_Handler:Com.Variable.Bluetooth.IOnButtonPressListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnButtonPressListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnButtonPressListenerImplementor.class, __md_methods);
	}


	public OnButtonPressListenerImplementor ()
	{
		super ();
		if (getClass () == OnButtonPressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnButtonPressListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onButtonPress (com.welnemex.bluetooth.ColorInstrument p0)
	{
		n_onButtonPress (p0);
	}

	private native void n_onButtonPress (com.welnemex.bluetooth.ColorInstrument p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing an empty or never-created list has no effect, and the list object is kept for
		// later adds.
		if (refList != null)
			refList.clear ();
	}
}
