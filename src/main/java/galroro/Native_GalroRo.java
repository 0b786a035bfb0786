/*
 * JNA library interface that declares no methods; INSTANCE is loaded once through the embeddinator
 * runtime under the name "LHMPure.Lib.Android".
 */
package galroro;

import com.sun.jna.Library;

public interface Native_GalroRo extends Library {
    Native_GalroRo INSTANCE = mono.embeddinator.Runtime.loadLibrary ("LHMPure.Lib.Android", Native_GalroRo.class);
}
