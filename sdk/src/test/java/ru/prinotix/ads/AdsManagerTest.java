/*
 * Checks under Robolectric that one initialize call leaves the SDK ready. It covers the version,
 * the cache and files directories, a 40-character device id saved in an INSTALLATION file, the
 * events database, and the stored application context.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Test
    public void initializeSetsUpDirectoriesDeviceIdAndEventsDatabase() {
        AdsManager manager = Sdk.initialize();
        Application application = RuntimeEnvironment.getApplication();

        assertTrue(manager.isInitialized());
        assertEquals("2.8", manager.getVersion());
        assertTrue(manager.getCacheDir().isDirectory());
        assertTrue(manager.getFilesDir().isDirectory());
        // Only the id's length is checked, not its characters.
        assertEquals(40, UDID.id().length());
        assertTrue(new File(manager.getFilesDir(), "INSTALLATION").isFile());
        assertTrue(application.getDatabasePath("prinotix_events.db").isFile());
        assertEquals(application, manager.getApplicationContext());
    }
}
