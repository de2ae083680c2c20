/*
 * Passes a fetched SearchFilterSet from Java into managed code by way of a registered native
 * method, using the same register-then-activate setup as the other listener wrappers.
 */
package mono.com.variable.search;

public class OnSearchFilterFetchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.search.OnSearchFilterFetchListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Its signature, one SearchFilterSet argument and a void return, has to agree with
		// n_onFilterFetch below, since JNI binds a native method by name and signature.
		__md_methods = 
			"n_onFilterFetch:(Lcom/welnemex/search/SearchFilterSet;)V:GetOnFilterFetch_Lcom_welnemex_search_SearchFilterSet_Handler:Com.Variable.Search.IOnSearchFilterFetchListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Search.IOnSearchFilterFetchListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnSearchFilterFetchListenerImplementor.class, __md_methods);
	}


	public OnSearchFilterFetchListenerImplementor ()
	{
		super ();
		if (getClass () == OnSearchFilterFetchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Search.IOnSearchFilterFetchListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onFilterFetch (com.welnemex.search.SearchFilterSet p0)
	{
		n_onFilterFetch (p0);
	}

	private native void n_onFilterFetch (com.welnemex.search.SearchFilterSet p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added, because the list is only created on the first
	 * add.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
