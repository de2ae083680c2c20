/*
 * Bridges an Android activity to a managed counterpart. The static block registers three native
 * callbacks with the Mono runtime, and the constructor links each new instance to its managed
 * peer. After that, every lifecycle or result callback goes straight to a native method whose body
 * is supplied on the managed side. refList keeps Java objects reachable for as long as that peer
 * needs them.
 */
package md59a4ad8f26866190e3f1e1a55ff16a386;

public class MainActivity
	extends md51558244f76c53b6aeda52c8a337f2c37.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the Java-to-managed method bindings with the Mono runtime
	static {
		// Each newline-ended entry reads native name, JNI signature, then managed connector
		// method; for example (IILandroid/content/Intent;)V means two ints and an Intent,
		// returning void.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("AN.Mobile.Chameleon.Droid.MainActivity, AN.Mobile.Chameleon.Android", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Creates the managed peer only when this exact class is instantiated from Java
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("AN.Mobile.Chameleon.Droid.MainActivity, AN.Mobile.Chameleon.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);


	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);

	/**
	 * Allocated on the first add and kept after clearing; it accepts duplicates and null, and
	 * every entry stays reachable from this activity until monodroidClearReferences runs.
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
