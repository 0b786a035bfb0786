package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's marker on Java peers of managed objects.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
