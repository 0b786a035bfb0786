/*
 * Checks UtilCache's rules for handing out recognition utils: a null key makes every request fail,
 * an unknown type name is rejected, and each getUtil call builds a new util, so settings on one do
 * not carry over to the next.
 */
package com.zalnemex.orc.sdk.utils;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class UtilCacheTest {

    @Test
    public void utilsNeedTheKeyAndAKnownTypeAndAreFreshEachTime() {
        UtilCache cache = UtilCache.getCache();
        // With a null key even a known type throws, and the message states that the engine is not
        // initialised.
        cache.initial(null);
        assertEquals("识别引擎未初始化", assertThrows(IllegalArgumentException.class, () -> cache.getUtil("id_card")).getMessage());

        cache.initial("key");
        // "passport" is not a type the cache knows, even with a key set.
        assertThrows(IllegalArgumentException.class, () -> cache.getUtil("passport"));
        CardBaseUtil first = cache.getUtil("id_card");
        // A timeout of 5 is set on the first util only; the second util's intent at 576 shows the
        // default of 0.
        first.setTimeout(5);
        CardBaseUtil second = cache.getUtil("id_card");
        assertNotSame(first, second);
        Intent intent = second.getIntent(RuntimeEnvironment.getApplication());
        // The key given to initial travels in each util's intent.
        assertEquals("key", intent.getStringExtra("EXTRA_KEY_APP_KEY"));
        assertEquals(0, intent.getIntExtra("EXTRA_KEY_TIMEOUT", -1));
    }
}
