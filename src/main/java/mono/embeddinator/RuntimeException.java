/*
 * Unchecked exception for the embeddinator runtime; within this package, the simple name
 * RuntimeException refers to this class, and all four constructors pass their arguments to the
 * superclass.
 */
package mono.embeddinator;

public class RuntimeException extends java.lang.RuntimeException {

    public RuntimeException() {
    }

    public RuntimeException(String message) {
        super(message);
    }

    public RuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeException(Throwable cause) {
        super(cause);
    }
}
