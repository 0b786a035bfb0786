/*
 * Checks the interop helpers. The Obj/Ref/Out holders share one value. GString stores UTF-8 text
 * in native memory. Decimal converts to and from BigDecimal without loss. The native GalroRo
 * binding loads by its library name.
 */
package mono.embeddinator;

import galroro.Native_GalroRo;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class EmbeddinatorTest {

    @Test
    public void holdersShareOneValue() {
        Obj<String> obj = new Obj<>("a");
        Ref<String> ref = obj.Ref();
        Out<String> out = ref.Out();
        // A write through Out is seen by both Obj and Ref, because all three share one slot.
        out.set("b");

        assertEquals("b", obj.get());
        assertEquals("b", ref.get());
        assertSame(out, out.Out());
        // equals compares the held value, so a holder equals the plain string it holds.
        assertEquals(obj, "b");
    }

    @Test
    public void gStringHoldsUtf8TextInNativeMemory() {
        GString ascii = new GString("abc");
        GString chinese = new GString("中文");

        assertEquals(3, ascii.len.intValue());
        // allocated_len is the UTF-8 byte length plus one. "abc" is 3 bytes and 4 allocated, and
        // the two Chinese characters are 6 bytes and 7 allocated.
        assertEquals(4, ascii.allocated_len.intValue());
        assertEquals("中文", chinese.getValue());
        assertEquals(6, chinese.len.intValue());
        assertEquals(7, chinese.allocated_len.intValue());
        assertNull(new GString(null).getValue());
    }

    @Test
    public void decimalKeepsScaleSignAndAllNinetySixBits() {
        // These values include the largest that fits in 96 bits and a negative exponent. compareTo
        // ignores scale here, so only the numeric value is checked.
        for (String value : new String[]{"1.5", "-0.0042", "79228162514264337593543950335", "1E+3"}) {
            assertEquals(0, new BigDecimal(value).compareTo(new Decimal(new BigDecimal(value)).getValue()));
        }
        // equals, unlike compareTo, also demands scale 2, so the trailing zero must survive the
        // round trip.
        assertEquals(new BigDecimal("-12.30"), new Decimal(new BigDecimal("-12.30")).getValue());
    }

    @Test
    public void theNativeLibraryLoadsByName() {
        assertNotNull(Native_GalroRo.INSTANCE);
    }
}
