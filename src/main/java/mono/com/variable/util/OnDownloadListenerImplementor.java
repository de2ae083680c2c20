/*
 * Delivers a download-success callback with an untyped result object to managed code through a
 * native method registered in the static block. The constructor binds the instance to its managed
 * counterpart.
 */
package mono.com.variable.util;

public class OnDownloadListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.util.OnDownloadListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDownloadSuccess:(Ljava/lang/Object;)V:GetOnDownloadSuccess_Ljava_lang_Object_Handler:Com.Variable.Util.IOnDownloadListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		// Registration and the activation below name the same managed type, linking this Java
		// class to one managed implementation.
		mono.android.Runtime.register ("Com.Variable.Util.IOnDownloadListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnDownloadListenerImplementor.class, __md_methods);
	}


	public OnDownloadListenerImplementor ()
	{
		super ();
		if (getClass () == OnDownloadListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Util.IOnDownloadListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDownloadSuccess (java.lang.Object p0)
	{
		// The result is passed on as a plain Object, so any cast to a concrete type is left to the
		// receiving side.
		n_onDownloadSuccess (p0);
	}

	private native void n_onDownloadSuccess (java.lang.Object p0);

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
