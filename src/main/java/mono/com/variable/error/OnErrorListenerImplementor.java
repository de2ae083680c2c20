/*
 * Relays an error callback carrying a VariableException into managed code through a native method,
 * once the static block has registered the Java-to-managed method mapping with the Mono runtime.
 */
package mono.com.variable.error;

public class OnErrorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.error.OnErrorListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the Java method name, its JNI signature (one VariableException
		// argument, void return), and the managed handler and invoker that the runtime wires to
		// it.
		__md_methods = 
			"n_onError:(Lcom/welnemex/error/VariableException;)V:GetOnError_Lcom_welnemex_error_VariableException_Handler:Com.Variable.Error.IOnErrorListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Error.IOnErrorListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnErrorListenerImplementor.class, __md_methods);
	}


	public OnErrorListenerImplementor ()
	{
		super ();
		if (getClass () == OnErrorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Error.IOnErrorListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.welnemex.error.VariableException p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.welnemex.error.VariableException p0);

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
