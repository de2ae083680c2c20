package quavatec;

public class BindableObject
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the Java-to-managed method bindings with the Mono runtime
	static {
		// The list is empty, so no Java method forwards to managed code and registration only
		// binds the type.
		__md_methods = 
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Nix.Android.Helpers.BindableObject, AN.Mobile.DeviceConnector.Nix.Android", BindableObject.class, __md_methods);
	}


	public BindableObject ()
	{
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == BindableObject.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Nix.Android.Helpers.BindableObject, AN.Mobile.DeviceConnector.Nix.Android", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Created on first add. Clearing keeps the list allocated for later adds.
	 */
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
