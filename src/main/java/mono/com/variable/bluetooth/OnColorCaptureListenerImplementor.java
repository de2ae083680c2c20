/*
 * Forwards two capture callbacks from a ColorInstrument, one for color and one for spectrum, to
 * managed handlers through separate native methods. Both receive the instrument and a ColorScan
 * and pass them on unchanged. The static block registers both native methods with one invoker
 * type, and the constructor activates the managed peer for direct instances. refList keeps extra
 * Java objects reachable until cleared.
 */
package mono.com.variable.bluetooth;

public class OnColorCaptureListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnColorCaptureListener
{
	public static final String __md_methods;
	static {
		// Both entries share the signature
		// (Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V and differ
		// only in native name and handler getter, so each Java callback reaches its own managed
		// handler.
		__md_methods = 
			"n_onColorCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnColorCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"n_onSpectrumCapture:(Lcom/welnemex/bluetooth/ColorInstrument;Lcom/welnemex/color/ColorScan;)V:GetOnSpectrumCapture_Lcom_welnemex_bluetooth_ColorInstrument_Lcom_welnemex_color_ColorScan_Handler:Com.Variable.Bluetooth.IOnColorCaptureListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnColorCaptureListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnColorCaptureListenerImplementor.class, __md_methods);
	}


	public OnColorCaptureListenerImplementor ()
	{
		super ();
		if (getClass () == OnColorCaptureListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnColorCaptureListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onColorCapture (com.welnemex.bluetooth.ColorInstrument p0, com.welnemex.color.ColorScan p1)
	{
		n_onColorCapture (p0, p1);
	}

	private native void n_onColorCapture (com.welnemex.bluetooth.ColorInstrument p0, com.welnemex.color.ColorScan p1);


	public void onSpectrumCapture (com.welnemex.bluetooth.ColorInstrument p0, com.welnemex.color.ColorScan p1)
	{
		n_onSpectrumCapture (p0, p1);
	}

	private native void n_onSpectrumCapture (com.welnemex.bluetooth.ColorInstrument p0, com.welnemex.color.ColorScan p1);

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
