/*
 * Bridges a Java discovery-complete callback into managed .NET code. The static block registers
 * the class with the Mono runtime, the constructor binds each direct instance to its managed peer,
 * and onDiscoveryComplete forwards the list to a native method.
 */
package mono.com.variable.bluetooth;

public class OnDiscoveryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnDiscoveryListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDiscoveryComplete:(Ljava/util/List;)V:GetOnDiscoveryComplete_Ljava_util_List_Handler:Com.Variable.Bluetooth.IOnDiscoveryListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnDiscoveryListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnDiscoveryListenerImplementor.class, __md_methods);
	}


	public OnDiscoveryListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclasses, so only a direct instance is bound here to the
		// managed type, with no constructor arguments.
		if (getClass () == OnDiscoveryListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnDiscoveryListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDiscoveryComplete (java.util.List p0)
	{
		n_onDiscoveryComplete (p0);
	}

	private native void n_onDiscoveryComplete (java.util.List p0);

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
