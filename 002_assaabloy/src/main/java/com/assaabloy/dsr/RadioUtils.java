package com.assaabloy.dsr;

/**
 * Facts about the radio module of a lock, read from the lock's internal serial number.
 */
public final class RadioUtils {

    private RadioUtils() {
    }

    /**
     * The Gainspan radio modules, by the module code at characters 10 and 11 of the internal
     * serial number.
     */
    public enum GainspanModule {
        GAINSPAN_1500("15"),
        GAINSPAN_2011("20");

        private static final int CODE_POSITION = 10;
        private final String code;

        GainspanModule(String code) {
            this.code = code;
        }

        public static boolean isGainspanModule(String internalSerialNumber) {
            if (internalSerialNumber == null || internalSerialNumber.length() < CODE_POSITION + 2) {
                return false;
            }
            String moduleCode = internalSerialNumber.substring(CODE_POSITION, CODE_POSITION + 2);
            for (GainspanModule module : values()) {
                if (module.code.equals(moduleCode)) {
                    return true;
                }
            }
            return false;
        }
    }
}
