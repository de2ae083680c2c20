/*
 * Receives calibration, color-capture, spectrum-capture and error callbacks from the instrument
 * library and forwards each one unchanged to a native method of the managed MuseDevice type.
 * Battery, button and disconnect callbacks are inherited from VariableDevice, so one instance
 * serves the listener interfaces of both classes. Class loading runs the static registration
 * before any instance exists, so the bindings are in place before the first callback. The
 * constructor then ties each instance to its managed peer.
 */
package md5b9b955900a48a26bec1674f2938f990a;

public class MuseDevice
	extends md5b9b955900a48a26bec1674f2938f990a.VariableDevice
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnCalibrationResultListener,
		com.welnemex.bluetooth.OnColorCaptureListener,
		com.welnemex.error.OnErrorListener
{
	public static final String __md_methods;
	// Registers the Java-to-managed method bindings with the Mono runtime
	static {
		// Each entry adds a fourth colon-separated field naming the invoker type and its assembly;
		// the Z in the calibration signature is the boolean calibrated flag.
		__md_methods = 
			"n_onCalibrationResult:(Lcom/welnemex/bluetooth/ColorInstrument;Z)V:GetOnCalibrationResult_Lcom_welnemex_bluetooth_ColorInstrument_ZHandler:Com.Variable.Bluetooth.IOnCalibrationResultListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onColorCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnColorCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onSpectrumCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnSpectrumCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onError:(Lcom/welnemex/error/VariableException;)V:GetOnError_Lcom_welnemex_error_VariableException_Handler:Com.Variable.Error.IOnErrorListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.MuseDevice, AN.Mobile.DeviceConnector.Variable.Android", MuseDevice.class, __md_methods);
	}


	public MuseDevice ()
	{
		// For new MuseDevice(), the VariableDevice constructor runs first and skips its own
		// activation because getClass() returns MuseDevice, so only the activation below runs.
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == MuseDevice.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.MuseDevice, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCalibrationResult (com.welnemex.bluetooth.ColorInstrument instrument, boolean calibrated)
	{
		// If the n_onCalibrationResult entry above were missing or its signature differed, calling
		// this native method would fail with an UnsatisfiedLinkError.
		n_onCalibrationResult (instrument, calibrated);
	}

	private native void n_onCalibrationResult (com.welnemex.bluetooth.ColorInstrument instrument, boolean calibrated);


	/**
	 * onColorCapture and onSpectrumCapture take the same arguments but are bound to separate
	 * connectors, so the managed side receives them as distinct events.
	 */
	public void onColorCapture (com.welnemex.bluetooth.ColorInstrument instrument, com.welnemex.color.ColorScan scan)
	{
		n_onColorCapture (instrument, scan);
	}

	private native void n_onColorCapture (com.welnemex.bluetooth.ColorInstrument instrument, com.welnemex.color.ColorScan scan);


	public void onSpectrumCapture (com.welnemex.bluetooth.ColorInstrument instrument, com.welnemex.color.ColorScan scan)
	{
		n_onSpectrumCapture (instrument, scan);
	}

	private native void n_onSpectrumCapture (com.welnemex.bluetooth.ColorInstrument instrument, com.welnemex.color.ColorScan scan);


	public void onError (com.welnemex.error.VariableException exception)
	{
		n_onError (exception);
	}

	private native void n_onError (com.welnemex.error.VariableException exception);

	/**
	 * Shadows the base class field; because both reference methods are overridden here, calls on a
	 * MuseDevice use this list, which is created lazily and cleared without being released.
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
