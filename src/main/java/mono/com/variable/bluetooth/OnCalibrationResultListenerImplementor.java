/*
 * Forwards calibration results from a ColorInstrument to a managed handler: onCalibrationResult
 * hands its instrument and boolean flag to a native method. The static block registers that method
 * before any instance is built, and the constructor activates the managed peer for direct
 * instances only.
 */
package mono.com.variable.bluetooth;

public class OnCalibrationResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnemex.bluetooth.OnCalibrationResultListener
{
	public static final String __md_methods;
	static {
		// The trailing Z in (Lcom/welnemex/bluetooth/ColorInstrument;Z)V is the JNI code for
		// boolean, matching the second parameter of onCalibrationResult.
		__md_methods = 
			"n_onCalibrationResult:(Lcom/welnemex/bluetooth/ColorInstrument;Z)V:GetOnCalibrationResult_Lcom_welnemex_bluetooth_ColorInstrument_ZHandler:Com.Variable.Bluetooth.IOnCalibrationResultListenerInvoker, AN.Mobile.Sdk.Variable.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Variable.Bluetooth.IOnCalibrationResultListenerImplementor, AN.Mobile.Sdk.Variable.Android", OnCalibrationResultListenerImplementor.class, __md_methods);
	}


	public OnCalibrationResultListenerImplementor ()
	{
		super ();
		if (getClass () == OnCalibrationResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Variable.Bluetooth.IOnCalibrationResultListenerImplementor, AN.Mobile.Sdk.Variable.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCalibrationResult (com.welnemex.bluetooth.ColorInstrument p0, boolean p1)
	{
		n_onCalibrationResult (p0, p1);
	}

	private native void n_onCalibrationResult (com.welnemex.bluetooth.ColorInstrument p0, boolean p1);

	/**
	 * Strong references held here keep their objects alive on the Java side until
	 * monodroidClearReferences runs.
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
