package mono.embeddinator;

import com.sun.jna.Structure;

import java.math.BigDecimal;

public class Decimal extends Runtime.RuntimeLibrary.MonoDecimal {

    public Decimal() {
    }

    public Decimal(BigDecimal value) {

    }

    public BigDecimal getValue() {
        return new BigDecimal(0);
    }

    /**
     * These JNA marker interfaces select passing the structure by pointer or by value.
     */
    public static class ByReference extends Decimal implements Structure.ByReference {
    }

    public static class ByValue extends Decimal implements Structure.ByValue {
    }
}
