/*
 * Robolectric tests of AbiUtils. Two tests replace Build.SUPPORTED_ABIS with a given list and
 * check which bit values count as supported. A third installs a fake package in the shadow
 * PackageManager and checks isPackageInstalled. The real list is restored after each test so other
 * tests see it unchanged.
 */
package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AbiUtilsTest {
    private final String[] saved = Build.SUPPORTED_ABIS;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", saved);
    }

    /**
     * Sets the ABI list before asking, so each result depends only on the abis passed in.
     */
    private static boolean supported(byte bits, String... abis) {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        return AbiUtils.isAbiSupported(bits);
    }

    @Test
    public void armBitNeedsArmV7OrLater() {
        // Bit 1 accepts armeabi-v7a, or arm64-v8a anywhere in the list, but rejects plain armeabi
        // and an x86-only list.
        assertTrue(supported((byte) 1, "armeabi-v7a"));
        assertTrue(supported((byte) 1, "x86", "arm64-v8a"));
        assertFalse(supported((byte) 1, "armeabi"));
        assertFalse(supported((byte) 1, "x86_64"));
    }

    @Test
    public void x86BitNeedsX86() {
        assertTrue(supported((byte) 2, "x86_64"));
        assertFalse(supported((byte) 2, "arm64-v8a", "armeabi-v7a"));
        // Value 3 holds bits 1 and 2, and x86 alone satisfies it, so one matching bit is enough.
        assertTrue(supported((byte) 3, "x86"));
    }

    @Test
    public void isPackageInstalledChecksPackageManager() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.present";
        // Only the installed name should be reported present.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(AbiUtils.isPackageInstalled(app, "com.example.present"));
        assertFalse(AbiUtils.isPackageInstalled(app, "com.example.absent"));
    }
}
