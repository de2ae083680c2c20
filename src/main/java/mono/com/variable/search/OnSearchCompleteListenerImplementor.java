/*
 * Forwards a search-complete callback, with the ProductSearch and its result list, into managed
 * code. The static block registers the native method before any instance exists, and the
 * constructor then links the Java object to its managed peer.
 */
package mono.com.variable.search;

public class OnSearchCompleteListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.search.OnSearchCompleteListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSearchComplete:(Lcom/welnemex/search/ProductSearch;Ljava/util/List;)V:GetOnSearchComplete_Lcom_welnemex_search_ProductSearch_Ljava_util_List_Handler:Com.Variable.Search.IOnSearchCompleteListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Search.IOnSearchCompleteListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnSearchCompleteListenerImplementor.class, __md_methods);
	}


	public OnSearchCompleteListenerImplementor ()
	{
		super ();
		if (getClass () == OnSearchCompleteListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Search.IOnSearchCompleteListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onSearchComplete (com.welnemex.search.ProductSearch p0, java.util.List p1)
	{
		n_onSearchComplete (p0, p1);
	}

	private native void n_onSearchComplete (com.welnemex.search.ProductSearch p0, java.util.List p1);

	/**
	 * The list is created only on the first added reference, so an object that never receives one
	 * holds no list and clearing it does nothing.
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
