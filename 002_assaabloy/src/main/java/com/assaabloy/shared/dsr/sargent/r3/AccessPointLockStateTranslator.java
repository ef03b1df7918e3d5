package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointLockState;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgLockStateDataField;

/**
 * Reads the LOCK_STATE attribute from a lock's lock state answer.
 */
public final class AccessPointLockStateTranslator {

    private AccessPointLockStateTranslator() {
    }

    /**
     * Null when the lock reported a state this server does not know.
     */
    public static AccessPointLockState getAccessPointLockState(MfgLockStateDataField lockState) {
        if (lockState.getUnlockMode() == null) {
            return null;
        }
        return lockState.getUnlockMode() == UnlockMode.UNLOCKMODE_UNLOCK ? AccessPointLockState.UNLOCKED
                : AccessPointLockState.LOCKED;
    }
}
