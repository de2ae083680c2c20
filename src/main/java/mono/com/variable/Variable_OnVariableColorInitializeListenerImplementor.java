/*
 * Implements OnVariableColorInitializeListener by forwarding onInitialize, with its Variable
 * argument, to a managed handler through a native method. The static block registers that one
 * native method before use, and the constructor activates the managed peer only for direct
 * instances of this class.
 */
package mono.com.variable;

public class Variable_OnVariableColorInitializeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.Variable.OnVariableColorInitializeListener
{
	public static final String __md_methods;
	static {
		// The signature (Lcom/welnemex/Variable;)V takes one Variable and returns void. The
		// invoker name here writes its separator as a slash, while the names passed to register
		// and Activate use a plus.
		__md_methods = 
			"n_onInitialize:(Lcom/welnemex/Variable;)V:GetOnInitialize_Lcom_welnemex_Variable_Handler:Com.Variable.Variable/IOnVariableColorInitializeListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Variable+IOnVariableColorInitializeListenerImplementor, AN.Mobile.Sdk.Variable.Android", Variable_OnVariableColorInitializeListenerImplementor.class, __md_methods);
	}


	public Variable_OnVariableColorInitializeListenerImplementor ()
	{
		super ();
		if (getClass () == Variable_OnVariableColorInitializeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Variable+IOnVariableColorInitializeListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onInitialize (com.welnemex.Variable p0)
	{
		n_onInitialize (p0);
	}

	private native void n_onInitialize (com.welnemex.Variable p0);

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
