/*
 * Gives a managed object a Java-side peer with no Java callbacks. The static block registers the
 * class with an empty method list, the constructor activates the managed counterpart, and the two
 * reference methods hold or drop extra Java objects for this instance.
 */
package md5ed82efbf6bb53a4705b6594d7645c8b5;

public class BindableObject
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.Helpers.BindableObject, AN.Mobile.DeviceConnector.Variable.Android", BindableObject.class, __md_methods);
	}


	public BindableObject ()
	{
		super ();
		if (getClass () == BindableObject.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.Helpers.BindableObject, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}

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
