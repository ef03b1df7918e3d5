package com.assaabloy.shared.dsr.sargent.validator;

/**
 * Checks provisioning data (users, schedules, authorizations) before it is sent to a lock.
 */
public class SargentProvisioningValidator {
}
