/*
 * Converts the FIRMLIMITS table to and from a SystemInfoFirmLimitsRecord. It uses the shared
 * two-byte helpers of SystemInfoActiveItemsParser, with nine numbers in place of ten.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

/**
 * The SYSTEMINFO FIRMLIMITS table: nine 2-byte numbers, high byte first, in the order users,
 * time zones, exceptions, exception groups, event, declined, alarm, network and command log
 * entries.
 */
public class SystemInfoFirmLimitsParser implements FieldParser<SystemInfoFirmLimitsRecord> {
    private SystemInfoFirmLimitsRecord value;

    public SystemInfoFirmLimitsParser() {
    }

    public SystemInfoFirmLimitsParser(SystemInfoFirmLimitsRecord value) {
        this.value = value;
    }

    @Override
    public SystemInfoFirmLimitsRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Needs at least 18 bytes. The first four slots follow the same order as ACTIVEITEMS, but
        // from index 4 on they hold log limits, so totalEventLogs comes from bytes 8 and 9.
        int[] numbers = SystemInfoActiveItemsParser.readNumbers(data, 9);
        value = new SystemInfoFirmLimitsRecord();
        value.setTotalUsers(numbers[0]);
        value.setTotalTimezones(numbers[1]);
        value.setTotalExceptions(numbers[2]);
        value.setTotalExceptionGroups(numbers[3]);
        value.setTotalEventLogs(numbers[4]);
        value.setTotalDeclineLogs(numbers[5]);
        value.setTotalAlarmLogs(numbers[6]);
        value.setTotalNetworkLogs(numbers[7]);
        value.setTotalCommandLogs(numbers[8]);
    }

    @Override
    public byte[] toByteArray() {
        // The getter order must match the setter order above; otherwise a decode-then-encode round
        // trip would swap limits between slots.
        return SystemInfoActiveItemsParser.writeNumbers(value.getTotalUsers(), value.getTotalTimezones(),
                value.getTotalExceptions(), value.getTotalExceptionGroups(), value.getTotalEventLogs(),
                value.getTotalDeclineLogs(), value.getTotalAlarmLogs(), value.getTotalNetworkLogs(),
                value.getTotalCommandLogs());
    }
}
