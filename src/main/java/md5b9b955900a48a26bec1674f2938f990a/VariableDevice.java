/*
 * Abstract base for the instrument wrappers: it receives battery-level, button-press and
 * disconnect callbacks and forwards them to native methods of the managed VariableDevice type. It
 * extends a BindableObject base that performs its own registration. Because the class is abstract,
 * getClass() in its constructor is always a subclass, so the exact-class check never matches.
 * Activation is therefore left to concrete subclasses such as MuseDevice and Spectro1Device.
 */
package md5b9b955900a48a26bec1674f2938f990a;

public abstract class VariableDevice
	extends md5ed82efbf6bb53a4705b6594d7645c8b5.BindableObject
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnBatteryLevelCaptureListener,
		com.welnemex.bluetooth.OnButtonPressListener,
		com.welnemex.bluetooth.OnDisconnectListener
{
	public static final String __md_methods;
	// Registers the Java-to-managed method bindings with the Mono runtime
	static {
		// In the battery signature, ID stands for an int level followed by a double voltage; the
		// disconnect entry takes the platform BluetoothDevice instead of the instrument.
		__md_methods = 
			"n_onBatteryLevel:(Lcom/welnemex/bluetooth/ColorInstrument;ID)V:GetOnBatteryLevel_Lcom_welnemex_bluetooth_ColorInstrument_IDHandler:Com.Variable.Bluetooth.IOnBatteryLevelCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onButtonPress:(Lcom/welnemex/bluetooth/ColorInstrument;)V:GetOnButtonPress_Lcom_welnemex_bluetooth_ColorInstrument_Handler:Com.Variable.Bluetooth.IOnButtonPressListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onDisconnect:(Landroid/bluetooth/BluetoothDevice;)V:GetOnDisconnect_Landroid_bluetooth_BluetoothDevice_Handler:Com.Variable.Bluetooth.IOnDisconnectListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.VariableDevice, AN.Mobile.DeviceConnector.Variable.Android", VariableDevice.class, __md_methods);
	}


	public VariableDevice ()
	{
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == VariableDevice.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.VariableDevice, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Level and voltage pass through without any range check here.
	 */
	public void onBatteryLevel (com.welnemex.bluetooth.ColorInstrument instrument, int level, double voltage)
	{
		n_onBatteryLevel (instrument, level, voltage);
	}

	private native void n_onBatteryLevel (com.welnemex.bluetooth.ColorInstrument instrument, int level, double voltage);


	public void onButtonPress (com.welnemex.bluetooth.ColorInstrument instrument)
	{
		n_onButtonPress (instrument);
	}

	private native void n_onButtonPress (com.welnemex.bluetooth.ColorInstrument instrument);


	/**
	 * Unlike the other two callbacks, this receives the platform Bluetooth device rather than the
	 * instrument object.
	 */
	public void onDisconnect (android.bluetooth.BluetoothDevice device)
	{
		n_onDisconnect (device);
	}

	private native void n_onDisconnect (android.bluetooth.BluetoothDevice device);

	/**
	 * Both subclasses override the reference methods with their own private lists, so on a
	 * MuseDevice or Spectro1Device instance this field is never touched and stays null.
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
