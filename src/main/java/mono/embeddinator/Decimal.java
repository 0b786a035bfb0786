/*
 * Maps between a BigDecimal and the four-word MonoDecimal layout inherited from the runtime
 * library. flags packs the scale into bits 16 to 23 and the sign into the top bit, while lo32,
 * mid32 and hi32 hold the 96-bit unsigned magnitude. ByReference and ByValue select how JNA passes
 * the structure.
 */
package mono.embeddinator;

import com.sun.jna.Structure;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Decimal extends Runtime.RuntimeLibrary.MonoDecimal {

    public Decimal() {
    }

    public Decimal(BigDecimal value) {
        // A negative scale is raised to 0 by rescaling; for example, 1E+3 becomes 1000 with scale
        // 0.
        BigDecimal v = value.scale() < 0 ? value.setScale(0) : value;
        BigInteger magnitude = v.unscaledValue().abs();
        // For -1.5 the unscaled value is 15 and the scale is 1, so flags = (1 << 16) | 0x80000000
        // and lo32 = 15. Only the low 96 bits of the magnitude are stored.
        flags = (v.scale() << 16) | (v.signum() < 0 ? 0x80000000 : 0);
        lo32 = magnitude.intValue();
        mid32 = magnitude.shiftRight(32).intValue();
        hi32 = magnitude.shiftRight(64).intValue();
    }

    public BigDecimal getValue() {
        // Each word is masked with 0xFFFFFFFFL so that it is read as unsigned before the words are
        // shifted back into place.
        BigInteger magnitude = BigInteger.valueOf(hi32 & 0xFFFFFFFFL).shiftLeft(64)
                .or(BigInteger.valueOf(mid32 & 0xFFFFFFFFL).shiftLeft(32))
                .or(BigInteger.valueOf(lo32 & 0xFFFFFFFFL));
        return new BigDecimal(flags < 0 ? magnitude.negate() : magnitude, (flags >> 16) & 0xFF);
    }

    public static class ByReference extends Decimal implements Structure.ByReference {
    }

    public static class ByValue extends Decimal implements Structure.ByValue {
    }
}
