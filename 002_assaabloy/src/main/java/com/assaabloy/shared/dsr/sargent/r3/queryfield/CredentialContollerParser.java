package com.assaabloy.shared.dsr.sargent.r3.queryfield;

/**
 * The text a credential controller reports (firmware version, hardware version, serial number).
 */
public class CredentialContollerParser extends StringFieldParser {
}
