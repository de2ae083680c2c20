/*
 * Reports an integer progress value to managed code: onProgress hands it to a native method that
 * the static block registered with the Mono runtime.
 */
package mono.com.variable.util;

public class ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.util.ProgressListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onProgress:(I)V:GetOnProgress_IHandler:Com.Variable.Util.IProgressListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Util.IProgressListenerImplementor, AN.Mobile.Sdk.Variable.Android", ProgressListenerImplementor.class, __md_methods);
	}


	public ProgressListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation and so is not bound to the base managed type
		// here.
		if (getClass () == ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Util.IProgressListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onProgress (int p0)
	{
		n_onProgress (p0);
	}

	private native void n_onProgress (int p0);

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
