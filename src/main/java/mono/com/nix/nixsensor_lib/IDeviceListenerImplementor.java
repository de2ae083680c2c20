/*
 * Implements IDeviceListener by passing each of its nine callbacks unchanged to a managed
 * implementation through a matching native method. The static block registers those native
 * methods, each tied to a handler getter on the named invoker type, before any callback can
 * arrive. The constructor then activates the managed peer for direct instances. No callback does
 * any work in Java, so null arguments go straight to managed code as received.
 */
package mono.com.nix.nixsensor_lib;

public class IDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.nix.nixsensor_lib.IDeviceListener
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry has four colon-separated fields: native method name, JNI
		// signature, handler getter and managed invoker type. For example, (ILjava/lang/String;)V
		// is an int and a String returning void, as taken by onBluetoothError and onScanProgress.
		__md_methods = 
			"n_onApiLocked:(Ljava/lang/String;)V:GetOnApiLocked_Ljava_lang_String_Handler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onBatteryChanged:()V:GetOnBatteryChangedHandler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onBluetoothError:(ILjava/lang/String;)V:GetOnBluetoothError_ILjava_lang_String_Handler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onConnectingStarted:()V:GetOnConnectingStartedHandler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onDeviceDisconnected:()V:GetOnDeviceDisconnectedHandler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onDeviceReady:()V:GetOnDeviceReadyHandler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onScanComplete:(Ljava/util/ArrayList;)V:GetOnScanComplete_Ljava_util_ArrayList_Handler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onScanProgress:(ILjava/lang/String;)V:GetOnScanProgress_ILjava_lang_String_Handler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"n_onUsbConnectionChanged:()V:GetOnUsbConnectionChangedHandler:Com.Nix.Nixsensor_lib.IDeviceListenerInvoker, AN.Mobile.Sdk.Nix.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Nix.Nixsensor_lib.IDeviceListenerImplementor, AN.Mobile.Sdk.Nix.Android", IDeviceListenerImplementor.class, __md_methods);
	}


	public IDeviceListenerImplementor ()
	{
		super ();
		// Only an instance whose exact class is this one activates here; an instance of a subclass
		// skips this call.
		if (getClass () == IDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Nix.Nixsensor_lib.IDeviceListenerImplementor, AN.Mobile.Sdk.Nix.Android", "", this, new java.lang.Object[] {  });
	}


	public void onApiLocked (java.lang.String p0)
	{
		n_onApiLocked (p0);
	}

	private native void n_onApiLocked (java.lang.String p0);


	public void onBatteryChanged ()
	{
		n_onBatteryChanged ();
	}

	private native void n_onBatteryChanged ();


	public void onBluetoothError (int p0, java.lang.String p1)
	{
		n_onBluetoothError (p0, p1);
	}

	private native void n_onBluetoothError (int p0, java.lang.String p1);


	public void onConnectingStarted ()
	{
		n_onConnectingStarted ();
	}

	private native void n_onConnectingStarted ();


	public void onDeviceDisconnected ()
	{
		n_onDeviceDisconnected ();
	}

	private native void n_onDeviceDisconnected ();


	public void onDeviceReady ()
	{
		n_onDeviceReady ();
	}

	private native void n_onDeviceReady ();


	/**
	 * The list reference is passed on as received; nothing here reads or checks its elements.
	 */
	public void onScanComplete (java.util.ArrayList p0)
	{
		n_onScanComplete (p0);
	}

	private native void n_onScanComplete (java.util.ArrayList p0);


	public void onScanProgress (int p0, java.lang.String p1)
	{
		n_onScanProgress (p0, p1);
	}

	private native void n_onScanProgress (int p0, java.lang.String p1);


	public void onUsbConnectionChanged ()
	{
		n_onUsbConnectionChanged ();
	}

	private native void n_onUsbConnectionChanged ();

	/**
	 * Created on the first monodroidAddReference call, so it stays null for instances that never
	 * hold extra references. Entries stay strongly reachable from this object until
	 * monodroidClearReferences empties the list.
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
