package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class AbiUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Return a list of raw CPU ABIs from Build API
     *
     * @return list of ABIs
     */
    public static String getAbiList() {
        // On API 21 and later the list ends with a trailing comma, for example
        // "arm64-v8a,armeabi-v7a,".
        String abiList = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            abiList = Build.CPU_ABI;
        } else {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            for (String abi : supportedAbis) {
                abiList += abi + ",";
            }
        }

        return abiList;
    }

    /**
     * Check if the ARM or X86 architecture is supported by the device.
     *
     * @param bits 0x01 to accept ARMv7 or later, 0x02 to accept x86
     * @return true if one of the requested architectures is supported
     */
    public static Boolean isAbiSupported(byte bits) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String abi = Build.CPU_ABI.toLowerCase(java.util.Locale.ENGLISH).toLowerCase(java.util.Locale.ENGLISH).replace("nto-", "");
            // Bit 0x01 asks for ARMv7 or later and bit 0x02 asks for x86. A device matches if any
            // requested kind is present.
            if ((bits & (byte) 0x01) > 0 && isArmAtLeast(abi, true) || (bits & (byte) 0x02) > 0 && abi.startsWith("x86")) {
                return true;
            }
        } else {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            for (String abi : supportedAbis) {
                // Only the ARM check lowercases the name. The x86 check uses the raw ABI string.
                if ((bits & (byte) 0x01) > 0 && isArmAtLeast(abi.toLowerCase(Locale.ENGLISH).replace("nto-", ""), true) || (bits & (byte) 0x02) > 0 && abi.startsWith("x86")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the number after 'v', or else after '-'. "armeabi-v7a" gives 7 and "arm64-v8a" gives
     * 8. A version of 61 is read as 6.
     */
    private static Boolean isArmAtLeast(String abi, boolean requireV7) {
        if (abi.startsWith("arm")) {
            try {
                int prefixLength = abi.indexOf('-') + 1;
                int versionStart = abi.indexOf('v', prefixLength) + 1;

                // Use the digits after 'v' if present, otherwise the digits after '-'
                if (versionStart != 0)
                    prefixLength = versionStart;

                if (prefixLength > 0) {
                    int digitEnd = prefixLength;
                    // A name that ends in digits runs past the end of the string. The exception is
                    // caught and the method returns false.
                    while (Character.isDigit(abi.charAt(digitEnd))) {
                        digitEnd++;
                    }

                    if (digitEnd > prefixLength) {
                        int version = Integer.parseInt(abi.substring(prefixLength, digitEnd));
                        if (version == 61)
                            version = 6;

                        // requireV7 accepts 7 and above. Otherwise only exactly 7 matches.
                        if (requireV7 ? version >= 7 : version == 7)
                            return true;
                    }
                }
            } catch (Exception ex) {
                // NO OP
            }
        }
        return false;
    }
}
