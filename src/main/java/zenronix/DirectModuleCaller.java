/*
 * Java peer that forwards a two-string call to managed code and returns a string. The static block
 * registers the class with the Mono runtime together with the signature of n_Call, which binds
 * that native method to its managed implementation. The constructor runs JavaObject's constructor
 * first, which skips activation for subclasses, then activates this managed type only when the
 * exact class is DirectModuleCaller. refList keeps references from the managed side reachable
 * until they are cleared.
 */
package zenronix;

public class DirectModuleCaller
	extends md5217c3be8cc3059e7d778f6a6a48a8599.JavaObject
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is a name, a JNI signature and a connector, ending in a newline; here n_Call
		// takes two Strings and returns a String.
		__md_methods = 
			"n_Call:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"";
		mono.android.Runtime.register ("LHMPure.Api.Android.DirectModuleCaller, LHMPure.Forms.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", DirectModuleCaller.class, __md_methods);
	}


	public DirectModuleCaller ()
	{
		super ();
		if (getClass () == DirectModuleCaller.class)
			mono.android.TypeManager.Activate ("LHMPure.Api.Android.DirectModuleCaller, LHMPure.Forms.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String call (java.lang.String p0, java.lang.String p1)
	{
		// The call is passed straight through to the native method, so its result and any
		// exception come from the managed side.
		return n_Call (p0, p1);
	}

	private native java.lang.String n_Call (java.lang.String p0, java.lang.String p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily on the first added reference.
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
