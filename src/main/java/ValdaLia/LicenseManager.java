package ValdaLia;

/**
 * Licence checks of the driver. No licence key exists: the runtime check refuses every key and
 * the machine check finds none.
 */
public class LicenseManager {

    public static String checkRuntimeKey(int product, Class<?> caller, String key, int[] splashTime)
            throws DriverException {
        throw new DriverException("No valid runtime license key was found: the statement cannot be created.");
    }

    public static String checkMachineKey(int product, Class<?> caller, int[] licInfo) {
        return null;
    }
}
