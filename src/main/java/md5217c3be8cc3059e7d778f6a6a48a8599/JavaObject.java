/*
 * Java peer class for a managed type in the Mono runtime. The static block registers the class
 * with an empty method list. The constructor activates the managed side only when the object's
 * exact class is JavaObject, so subclasses do their own activation. refList holds references that
 * the managed side adds, keeping those objects reachable from Java until monodroidClearReferences
 * empties it.
 */
package md5217c3be8cc3059e7d778f6a6a48a8599;

public abstract class JavaObject
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Common.Core.Android.JavaObject, Common.Core.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", JavaObject.class, __md_methods);
	}


	public JavaObject ()
	{
		super ();
		if (getClass () == JavaObject.class)
			mono.android.TypeManager.Activate ("Common.Core.Android.JavaObject, Common.Core.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a peer that never gets a reference allocates nothing.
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
