package com.assaabloy.shared.dsr.sargent.r3;

/**
 * Stores branch and build as ints, unlike FIRMWARE, which compares the branch as text. The single
 * constant carries type "cx_v", branch 9 and build 3532.
 */
public enum LockFirmwareForSE32 {
    
    FW_3_0p09_cx_v3530("cx_v", 9, 3532);
    
    private int firmwareBranch;
    private int firmwareVersion;
    private String firmwareType;
    
    
    
    
    /**
     * @return the firmwareBranch
     */
    public int getFirmwareBranch() {
      return firmwareBranch;
    }

    /**
     * @param firmwareBranch the firmwareBranch to set
     */
    public void setFirmwareBranch(
        int firmwareBranch) {
      // The setters change the one shared constant, so every user of it in the JVM sees the new
      // value.
      this.firmwareBranch = firmwareBranch;
    }

    /**
     * @return the firmwareVersion
     */
    public int getFirmwareVersion() {
      return firmwareVersion;
    }

    /**
     * @param firmwareVersion the firmwareVersion to set
     */
    public void setFirmwareVersion(int firmwareVersion) {
      this.firmwareVersion = firmwareVersion;
    }

    /**
     * @return the firmwareType
     */
    public String getFirmwareType() {
      return firmwareType;
    }

    /**
     * @param firmwareType the firmwareType to set
     */
    public void setFirmwareType(
        String firmwareType) {
      this.firmwareType = firmwareType;
    }

    /**
     * @param firmwareType
     * @param firmwareBranch
     * @param firmwareVersion
     */
    private LockFirmwareForSE32(String firmwareType, int firmwareBranch, int firmwareVersion) {
       this.firmwareType = firmwareType;
       this.firmwareBranch = firmwareBranch;
       this.firmwareVersion = firmwareVersion;
    }
}
