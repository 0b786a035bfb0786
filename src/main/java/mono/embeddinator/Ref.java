/*
 * Wrapper over a shared Obj holder; Ref() returns this, and Out() gives an Out over the same
 * holder.
 */
package mono.embeddinator;

public class Ref<T> {

    public Obj<T> Obj = null;

    public Ref() {
        Obj = new Obj<T>();
    }

    public Ref(T value) {
        Obj = new Obj<T>(value);
    }

    public Out<T> Out() {
        return Obj.Out();
    }

    public Ref<T> Ref() {
        return this;
    }

    public T get() {
        return Obj.get();
    }

    public void set(T value) {
        Obj.set(value);
    }
}
