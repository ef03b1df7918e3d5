/*
 * Converts the ACTIVEITEMS table to and from a SystemInfoActiveItemsRecord. It also holds the
 * package-level helpers that SystemInfoFirmLimitsParser reuses: readNumbers splits input into
 * unsigned two-byte numbers, and writeNumbers packs numbers back at two bytes each. Position alone
 * identifies each number, so the setter and getter order must match the table order.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * The SYSTEMINFO ACTIVEITEMS table: ten 2-byte numbers, high byte first: the totals of users,
 * time zones, exceptions, exception groups and calendars, then the active counts in the same
 * order.
 */
public class SystemInfoActiveItemsParser implements FieldParser<SystemInfoActiveItemsRecord> {
    private SystemInfoActiveItemsRecord value;

    public SystemInfoActiveItemsParser() {
    }

    public SystemInfoActiveItemsParser(SystemInfoActiveItemsRecord value) {
        this.value = value;
    }

    @Override
    public SystemInfoActiveItemsRecord getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Needs at least 20 bytes. numbers[i] comes from bytes 2i and 2i+1, so activeUsers (i = 5)
        // reads bytes 10 and 11.
        int[] numbers = readNumbers(data, 10);
        value = new SystemInfoActiveItemsRecord();
        value.setTotalUsers(numbers[0]);
        value.setTotalTimezones(numbers[1]);
        value.setTotalExceptions(numbers[2]);
        value.setTotalExceptionGroups(numbers[3]);
        value.setTotalCalendars(numbers[4]);
        value.setActiveUsers(numbers[5]);
        value.setActiveTimezones(numbers[6]);
        value.setActiveExceptions(numbers[7]);
        value.setActiveExceptionGroups(numbers[8]);
        value.setActiveCalendars(numbers[9]);
    }

    @Override
    public byte[] toByteArray() {
        return writeNumbers(value.getTotalUsers(), value.getTotalTimezones(), value.getTotalExceptions(),
                value.getTotalExceptionGroups(), value.getTotalCalendars(), value.getActiveUsers(),
                value.getActiveTimezones(), value.getActiveExceptions(), value.getActiveExceptionGroups(),
                value.getActiveCalendars());
    }

    static int[] readNumbers(byte[] data, int count) {
        // Bytes past 2 × count are ignored. Each number is unsigned, so it ranges from 0 to 65535.
        if (data.length < 2 * count) {
            throw new UnparsableDataException("System info needs " + 2 * count + " bytes, got " + data.length);
        }
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = (int) ByteUtils.unsignedToLong(data, 2 * i, 2);
        }
        return numbers;
    }

    static byte[] writeNumbers(int... numbers) {
        // The output length is twice the number count: 20 bytes for ACTIVEITEMS and 18 for
        // FIRMLIMITS.
        byte[] result = new byte[2 * numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            System.arraycopy(ByteUtils.intToByteArray(numbers[i]), 0, result, 2 * i, 2);
        }
        return result;
    }
}
