/*
 * Checks that a scan returns the decoded text in the result extra and that scanning null yields no
 * result Intent.
 */
package cn.renvivan.yiwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Test
    public void returnsTheTextOfTheFirstQrCodeSeen() throws Exception {
        assertEquals("1002", Run.scan("1002").getStringExtra("result"));
        assertNull(Run.scan(null));
    }
}
