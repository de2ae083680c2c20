/*
 * Handles the same calibration, color, spectrum and error callbacks as MuseDevice, but binds them
 * to the managed Spectro1Device type, so each event reaches that type's handlers. VariableDevice
 * supplies the battery, button and disconnect callbacks. Registration happens once when the class
 * loads. Every constructor call then activates a Spectro1Device peer. Each public callback only
 * forwards its arguments, unchanged and unchecked, to the matching native method.
 */
package md5b9b955900a48a26bec1674f2938f990a;

public class Spectro1Device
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
		// The four entries mirror those of MuseDevice field for field; only the managed type
		// passed to register below differs, which decides where each callback is dispatched.
		__md_methods = 
			"n_onCalibrationResult:(Lcom/welnemex/bluetooth/ColorInstrument;Z)V:GetOnCalibrationResult_Lcom_welnemex_bluetooth_ColorInstrument_ZHandler:Com.Variable.Bluetooth.IOnCalibrationResultListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onColorCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnColorCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onSpectrumCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnSpectrumCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onError:(Lcom/welnemex/error/VariableException;)V:GetOnError_Lcom_welnemex_error_VariableException_Handler:Com.Variable.Error.IOnErrorListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.DeviceConnector.Variable.Android.Spectro1Device, AN.Mobile.DeviceConnector.Variable.Android", Spectro1Device.class, __md_methods);
	}


	public Spectro1Device ()
	{
		// super() runs the VariableDevice constructor, whose exact-class test fails for this
		// subclass, so the Spectro1Device peer is the only one activated.
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == Spectro1Device.class)
			mono.android.TypeManager.Activate ("AN.Mobile.DeviceConnector.Variable.Android.Spectro1Device, AN.Mobile.DeviceConnector.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCalibrationResult (com.welnemex.bluetooth.ColorInstrument instrument, boolean calibrated)
	{
		n_onCalibrationResult (instrument, calibrated);
	}

	private native void n_onCalibrationResult (com.welnemex.bluetooth.ColorInstrument instrument, boolean calibrated);


	/**
	 * Both capture callbacks pass the instrument and the scan object through as received, with
	 * null neither checked nor replaced here.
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


	/**
	 * Errors reported by the library arrive here and, like the other callbacks, are left entirely
	 * to the managed handler.
	 */
	public void onError (com.welnemex.error.VariableException exception)
	{
		n_onError (exception);
	}

	private native void n_onError (com.welnemex.error.VariableException exception);

	/**
	 * Holds references added through monodroidAddReference until monodroidClearReferences empties
	 * it; the list object itself survives clearing and is reused.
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
