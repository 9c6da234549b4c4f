/*
 * Checks that Res returns its own values for colorPrimary and colorPrimaryDark through both
 * getColor overloads. It also checks that other colors pass through unchanged and that an unknown
 * id still throws NotFoundException.
 */
package br.com.solnonia.aacpadroeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    @Test
    public void esquema1TrocaSoAsCoresPrimarias() {
        Resources original = RuntimeEnvironment.getApplication().getResources();
        Res res = new Res(original);
        assertEquals(0xFFB4B5BC, res.getColor(R.color.colorPrimary));
        assertEquals(0xFF000000, res.getColor(R.color.colorPrimaryDark, null));
        assertEquals(original.getColor(android.R.color.holo_red_dark, null), res.getColor(android.R.color.holo_red_dark));
        // An id with no resource must still fail, as it would with the wrapped Resources.
        assertThrows(Resources.NotFoundException.class, () -> res.getColor(0x7f7f7f7f));
    }
}
