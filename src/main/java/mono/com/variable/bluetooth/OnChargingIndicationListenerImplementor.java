/*
 * Forwards charging indications from a ColorInstrument to a managed handler, passing the
 * instrument and both boolean flags to a native method in the same order. Registration in the
 * static block links that native method to its managed handler before use. The constructor
 * activates the peer only for direct instances.
 */
package mono.com.variable.bluetooth;

public class OnChargingIndicationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnChargingIndicationListener
{
	public static final String __md_methods;
	static {
		// ZZ in the signature stands for the two boolean parameters, p1 then p2, so the entry
		// matches onChargeIndication's parameter list.
		__md_methods = 
			"n_onChargeIndication:(Lcom/welnemex/bluetooth/ColorInstrument;ZZ)V:GetOnChargeIndication_Lcom_welnemex_bluetooth_ColorInstrument_ZZHandler:Com.Variable.Bluetooth.IOnChargingIndicationListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnChargingIndicationListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnChargingIndicationListenerImplementor.class, __md_methods);
	}


	public OnChargingIndicationListenerImplementor ()
	{
		super ();
		if (getClass () == OnChargingIndicationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnChargingIndicationListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onChargeIndication (com.welnemex.bluetooth.ColorInstrument p0, boolean p1, boolean p2)
	{
		n_onChargeIndication (p0, p1, p2);
	}

	private native void n_onChargeIndication (com.welnemex.bluetooth.ColorInstrument p0, boolean p1, boolean p2);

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
