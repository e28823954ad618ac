/*
 * Parses MRAID expand, resize and orientation properties from JSON objects and checks which values
 * are read, which defaults apply and which inputs are refused. org.json accepts unquoted keys and
 * single-quoted strings, so the inputs are written loosely. Values that can't be parsed are
 * refused through the exceptions that the parsing code throws.
 */
package ru.prinotix.ads.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The creative's expand, resize and orientation properties, as Command hands them over. */
@RunWith(RobolectricTestRunner.class)
public class MraidPropertiesTest {

    @Test
    public void propertiesAreReadWithTheirDefaults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A height of 0 is read as FULLSCREEN, while the width keeps its 300.
        ExpandProperties expand = new ExpandProperties(new JSONObject("{width: 300, height: 0, useCustomClose: true}"));
        assertEquals(300, expand.getWidth());
        assertEquals(ExpandProperties.FULLSCREEN, expand.getHeight());
        assertTrue(expand.isUseCustomClose());
        // The script sends the max size when the creative sets none: that is full screen too.
        expand = new ExpandProperties(new JSONObject().put("width", WindowUtils.getScreenWidthDip(context))
                .put("height", WindowUtils.getScreenHeightDip(context, false)).put("useCustomClose", false));
        // normalize turns a width or height equal to the screen size in dips into FULLSCREEN, and
        // it needs a Context for the screen size.
        expand.normalize(context);
        assertEquals(ExpandProperties.FULLSCREEN, expand.getWidth());
        assertEquals(ExpandProperties.FULLSCREEN, expand.getHeight());

        // The close position is given in lower-case, hyphenated form.
        ResizeProperties resize = new ResizeProperties(new JSONObject("{width: 300, height: 250, offsetX: -10, offsetY: 20,"
                + " allowOffscreen: false, customClosePosition: 'bottom-center'}"));
        assertEquals(ResizeProperties.CloseButtonPosition.BOTTOM_CENTER, resize.getCloseButtonPosition());
        // Negative offsets are kept as given.
        assertEquals(-10, resize.getOffsetX());
        assertFalse(resize.isAllowOffscreen());

        // An empty object gives the defaults: orientation change allowed and no forced
        // orientation.
        OrientationProperties orientation = new OrientationProperties(new JSONObject());
        assertTrue(orientation.isAllowOrientationChange());
        assertEquals(OrientationProperties.Orientation.NONE, orientation.getForceOrientation());
        // 'Landscape' maps to LANDSCAPE, so the name is matched without regard to case.
        orientation = new OrientationProperties(new JSONObject("{allowOrientationChange: false, forceOrientation: 'Landscape'}"));
        assertFalse(orientation.isAllowOrientationChange());
        assertEquals(OrientationProperties.Orientation.LANDSCAPE, orientation.getForceOrientation());
    }

    @Test
    public void missingKeysAndUnknownNamesAreRefused() {
        // Without useCustomClose the expand properties are refused, so it is required, not
        // defaulted.
        assertThrows(JSONException.class, () -> new ExpandProperties(new JSONObject("{width: 300, height: 250}")));
        // offsetY is missing here, and that alone fails with JSONException.
        assertThrows(JSONException.class, () -> new ResizeProperties(new JSONObject("{width: 300, height: 250, offsetX: 0,"
                + " allowOffscreen: true, customClosePosition: 'top-left'}")));
        // A close position outside the known names fails with IllegalArgumentException, not
        // JSONException.
        assertThrows(IllegalArgumentException.class, () -> new ResizeProperties(new JSONObject("{width: 300, height: 250,"
                + " offsetX: 0, offsetY: 0, allowOffscreen: true, customClosePosition: 'middle'}")));
        // An unknown forceOrientation is refused the same way, even though the key itself is
        // optional.
        assertThrows(IllegalArgumentException.class, () -> new OrientationProperties(new JSONObject("{forceOrientation: 'upside-down'}")));
    }
}
