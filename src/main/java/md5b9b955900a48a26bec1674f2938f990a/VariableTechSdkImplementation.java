/*
 * Acts as one listener for the library's whole connection lifecycle. Initialization, connection
 * state changes, a device becoming ready, discovery finishing and errors all arrive here. Each is
 * passed unchanged to a native method of the managed VariableTechSdkImplementation type. Unlike
 * the device classes it extends only Object, so super() does no binding work and this constructor
 * alone activates the peer. Nothing here queues, orders or filters the callbacks, so they reach
 * the managed side in whatever order and on whatever thread the library delivers them.
 */
package md5b9b955900a48a26bec1674f2938f990a;

public class VariableTechSdkImplementation
	implements
		mono.android.IGCUserPeer,
		com.welnemex.Variable.OnVariableColorInitializeListener,
		com.welnemex.bluetooth.DeviceConnectionListener,
		com.welnemex.bluetooth.OnDeviceReadyListener,
		com.welnemex.bluetooth.OnDiscoveryListener,
		com.welnemex.error.OnErrorListener
{
	public static final String __md_methods;
	// Registers the Java-to-managed method bindings with the Mono runtime
	static {
		// (IILjava/lang/Object;)V for onStateChange is two ints plus an untyped payload;
		// onDiscoveryComplete takes a raw java.util.List, so its signature carries no element
		// type.
		__md_methods = 
			"n_onInitialize:(Lcom/welnemex/Variable;)V:GetOnInitialize_Lcom_welnemex_Variable_Handler:Com.Variable.Variable/IOnVariableColorInitializeListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onStateChange:(IILjava/lang/Object;)V:GetOnStateChange_IILjava_lang_Object_Handler:Com.Variable.Bluetooth.IDeviceConnectionListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onDeviceReady:(Lcom/welnemex/bluetooth/ColorInstrument;)V:GetOnDeviceReady_Lcom_welnemex_bluetooth_ColorInstrument_Handler:Com.Variable.Bluetooth.IOnDeviceReadyListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onDiscoveryComplete:(Ljava/util/List;)V:GetOnDiscoveryComplete_Ljava_util_List_Handler:Com.Variable.Bluetooth.IOnDiscoveryListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onError:(Lcom/welnemex/error/VariableException;)V:GetOnError_Lcom_welnemex_error_VariableException_Handler:Com.Variable.Error.IOnErrorListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.VariableTechSdkImplementation, AN.Mobile.DeviceConnector.Variable.Android", VariableTechSdkImplementation.class, __md_methods);
	}


	public VariableTechSdkImplementation ()
	{
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == VariableTechSdkImplementation.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.VariableTechSdkImplementation, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onInitialize (com.welnemex.Variable variable)
	{
		n_onInitialize (variable);
	}

	private native void n_onInitialize (com.welnemex.Variable variable);


	/**
	 * State and status arrive as plain ints and payload as Object; giving them meaning, including
	 * handling a null payload, happens only in the managed handler.
	 */
	public void onStateChange (int state, int status, java.lang.Object payload)
	{
		n_onStateChange (state, status, payload);
	}

	private native void n_onStateChange (int state, int status, java.lang.Object payload);


	public void onDeviceReady (com.welnemex.bluetooth.ColorInstrument instrument)
	{
		n_onDeviceReady (instrument);
	}

	private native void n_onDeviceReady (com.welnemex.bluetooth.ColorInstrument instrument);


	/**
	 * An empty or null list is forwarded as is; no check happens before the native call.
	 */
	public void onDiscoveryComplete (java.util.List devices)
	{
		n_onDiscoveryComplete (devices);
	}

	private native void n_onDiscoveryComplete (java.util.List devices);


	public void onError (com.welnemex.error.VariableException exception)
	{
		n_onError (exception);
	}

	private native void n_onError (com.welnemex.error.VariableException exception);

	/**
	 * Lazily created on the first monodroidAddReference call; clearing empties it but keeps the
	 * list, and repeated adds of one object store it more than once.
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
