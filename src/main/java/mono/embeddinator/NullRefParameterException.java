/*
 * Unchecked exception that only carries a message to its superclass.
 */
package mono.embeddinator;

public class NullRefParameterException extends java.lang.RuntimeException {
    public NullRefParameterException(String message) {
        super(message);
    }
}
