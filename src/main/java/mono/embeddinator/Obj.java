/*
 * Mutable holder for a single value of type T. Ref and Out both wrap an Obj, and Ref() and Out()
 * create wrappers around this same holder, so a set through any of them is seen by all the others.
 * toString, equals and hashCode act on the held value.
 */
package mono.embeddinator;

public class Obj<T> {
    public T Value;

    public Obj() {
    }

    public Obj(T value) {
        Value = value;
    }

    public Ref<T> Ref() {
        Ref<T> Ref = new Ref<T>();
        Ref.Obj = this;
        return Ref;
    }

    public Out<T> Out() {
        Out<T> Out = new Out<T>();
        Out.Obj = this;
        return Out;
    }

    public T get() {
        return Value;
    }

    public void set(T value) {
        Value = value;
    }

    public String toString() {
        return String.valueOf(Value);
    }

    public boolean equals(java.lang.Object other) {
        // Compares the held value with the other argument itself, not with that argument's Value,
        // so an Obj equals its own held value.
        return java.util.Objects.equals(Value, other);
    }

    public int hashCode() {
        return java.util.Objects.hashCode(Value);
    }
}
