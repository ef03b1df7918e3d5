/*
 * Maps schema version numbers 0 to 40 to constants: fromValue finds a constant by a linear search
 * of values(), and getMaxVersion names the newest.
 */
package com.assaabloy.shared.dsr.hibernate;

/**
 * Schema versions of the storage and sargent modules, declared in ascending order.
 */
public enum Version {
	ZERO(0),
	ONE(1),
	TWO(2),
	THREE(3),
	FOUR(4),
	FIVE(5),
	SIX(6),
	SEVEN(7),
	EIGHT(8),
	NINE(9),
	TEN(10),
	ELEVEN(11),
	TWELVE(12),
	THIRTEEN(13),
	FOURTEEN(14),
	FIFTEEN(15),
	SIXTEEN(16),
	SEVENTEEN(17),
	EIGHTEEN(18),
	NINETEEN(19),
	TWENTY(20),
	TWENTYONE(21),
	TWENTYTWO(22),
	TWENTYTHREE(23),
	TWENTYFOUR(24),
	TWENTYFIVE(25),
	TWENTYSIX(26),
	TWENTYSEVEN(27),
	TWENTYEIGHT(28),
	TWENTYNINE(29),
	THIRTY(30),
	THIRTYONE(31),
	THIRTYTWO(32),
	THIRTYTHREE(33),
	THIRTYFOUR(34),
	THIRTYFIVE(35),
	THIRTYSIX(36),
	THIRTYSEVEN(37),
	THIRTYEIGHT(38),
	THIRTYNINE(39),
	/**
	 * A new version needs a constant after this one, and getMaxVersion must be changed to return
	 * it, since that method names FORTY directly.
	 */
	FORTY(40);

	private final int version;

	private Version(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * An unknown number throws IllegalArgumentException.
	 */
	public static Version fromValue(int value) {
		// Lookup compares the stored number, not the ordinal: 12 finds TWELVE, while 41 or -1
		// falls through and throws.
		for (Version version : values()) {
			if (version.version == value) {
				return version;
			}
		}
		throw new IllegalArgumentException("Unknown database version " + value);
	}

	public static Version getMaxVersion() {
		return FORTY;
	}
}
