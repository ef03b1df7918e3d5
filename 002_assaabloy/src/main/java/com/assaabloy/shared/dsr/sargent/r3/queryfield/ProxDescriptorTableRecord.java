/*
 * Holds one record of reader descriptor settings as a mutable bean: card type, authentication,
 * file location, masking, shifting and diversification. It is exposed as a LogRecord whose date
 * and user number are always null. Setters store values as given, including the raw response bytes
 * and the allowable-map list, without copying. equals and hashCode first consult the EqualsSupport
 * superclass and then cover every field except pivFields. toString lists the settings one per line
 * but leaves out recordNumber, response and pivFields.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.util.EqualsSupport;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCommunicationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderDiversificationAlgorithm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Suppresses the named Sonar rule for the whole class, including the long equals and hashCode.
 */
@SuppressWarnings("squid:S1067")
public class ProxDescriptorTableRecord extends EqualsSupport implements LogRecord {

  /**
   * Stays null until setRecordNumber is called; getRecordNumber, equals and hashCode all read it.
   */
  private Integer recordNumber = null;
  /**
   * Raw response bytes held by reference: the setter and getter share the caller's array, so
   * editing it afterwards changes equals and hashCode results.
   */
  private byte[] response;

  private Integer slotNumber;
  /**
   * Enum-typed settings: equals compares them with ==, and hashCode uses the constants' identity
   * hashes, so hash values can differ between JVM runs even for equal records.
   */
  private ProxReaderCardType cardType;
  private ProxReaderCardDataType cardDataType;
  private ProxReaderAuthenticationMode authenticationMode;
  private ProxReaderAuthenticationAlgorithm authenticationAlgorithm;
  private ProxReaderCommunicationMode communicationMode;
  /**
   * String settings are compared with String.equals, so case and whitespace count.
   */
  private String applicationId;
  private String keyOid;
  /**
   * List order matters for equality, since equals relies on List.equals.
   */
  private List<Integer> allowableMap;
  /**
   * The numeric settings below are boxed Integers, so each may be null; equals and hashCode treat
   * null as a distinct value that matches only another null.
   */
  private Integer keyNumber;
  private Integer fileNumber;
  private Integer fileOffset;
  private Integer fileLength;
  private Integer maskBegin;
  private Integer maskCount;
  private Integer shiftDirection;
  private Integer shiftCount;
  private Integer reverse;
  private Integer special;
  private Integer forceSentinel;
  private ProxReaderDiversificationAlgorithm diversificationAlgorithm;
  private String diversificationVector;
  private Integer showIndicator;
  /**
   * Printed by toString under the label 37BitAddSentinel.
   */
  private Integer s37BitAddSentinel;
  /**
   * Not part of equals, hashCode or toString, so two records that differ only here compare equal
   * and print the same.
   */
  private String pivFields;

  /** @return the pivFields */
  public String getPivFields() {
    return pivFields;
  }

  /** @param pivFields the pivFields to set */
  public void setPivFields(String pivFields) {
    this.pivFields = pivFields;
  }

  public Integer getSlotNumber() {
    return slotNumber;
  }

  public void setSlotNumber(Integer slotNumber) {
    this.slotNumber = slotNumber;
  }

  public ProxReaderCardType getCardType() {
    return cardType;
  }

  public void setCardType(ProxReaderCardType cardType) {
    this.cardType = cardType;
  }

  public ProxReaderCardDataType getCardDataType() {
    return cardDataType;
  }

  public void setCardDataType(ProxReaderCardDataType cardDataType) {
    this.cardDataType = cardDataType;
  }

  public ProxReaderAuthenticationMode getAuthenticationMode() {
    return authenticationMode;
  }

  public void setAuthenticationMode(ProxReaderAuthenticationMode authenticationMode) {
    this.authenticationMode = authenticationMode;
  }

  public ProxReaderAuthenticationAlgorithm getAuthenticationAlgorithm() {
    return authenticationAlgorithm;
  }

  public void setAuthenticationAlgorithm(ProxReaderAuthenticationAlgorithm authenticationAlgorithm) {
    this.authenticationAlgorithm = authenticationAlgorithm;
  }

  public ProxReaderCommunicationMode getCommunicationMode() {
    return communicationMode;
  }

  public void setCommunicationMode(ProxReaderCommunicationMode communicationMode) {
    this.communicationMode = communicationMode;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getKeyOid() {
    return keyOid;
  }

  public void setKeyOid(String keyOid) {
    this.keyOid = keyOid;
  }

  /**
   * Returns the stored list itself; changes made through it show up in this record's equals and
   * hashCode.
   */
  public List<Integer> getAllowableMap() {
    return allowableMap;
  }

  /**
   * Keeps the given list, null included; a null list hashes as 0 and equals only another null
   * list.
   */
  public void setAllowableMap(List<Integer> allowableMap) {
    this.allowableMap = allowableMap;
  }

  public Integer getKeyNumber() {
    return keyNumber;
  }

  public void setKeyNumber(Integer keyNumber) {
    this.keyNumber = keyNumber;
  }

  public Integer getFileNumber() {
    return fileNumber;
  }

  public void setFileNumber(Integer fileNumber) {
    this.fileNumber = fileNumber;
  }

  public Integer getFileOffset() {
    return fileOffset;
  }

  public void setFileOffset(Integer fileOffset) {
    this.fileOffset = fileOffset;
  }

  public Integer getFileLength() {
    return fileLength;
  }

  public void setFileLength(Integer fileLength) {
    this.fileLength = fileLength;
  }

  public Integer getMaskBegin() {
    return maskBegin;
  }

  public void setMaskBegin(Integer maskBegin) {
    this.maskBegin = maskBegin;
  }

  public Integer getMaskCount() {
    return maskCount;
  }

  public void setMaskCount(Integer maskCount) {
    this.maskCount = maskCount;
  }

  public Integer getShiftDirection() {
    return shiftDirection;
  }

  public void setShiftDirection(Integer shiftDirection) {
    this.shiftDirection = shiftDirection;
  }

  public Integer getShiftCount() {
    return shiftCount;
  }

  public void setShiftCount(Integer shiftCount) {
    this.shiftCount = shiftCount;
  }

  public Integer getReverse() {
    return reverse;
  }

  public void setReverse(Integer reverse) {
    this.reverse = reverse;
  }

  public Integer getSpecial() {
    return special;
  }

  public void setSpecial(Integer special) {
    this.special = special;
  }

  public Integer getForceSentinel() {
    return forceSentinel;
  }

  public void setForceSentinel(Integer forceSentinel) {
    this.forceSentinel = forceSentinel;
  }

  public ProxReaderDiversificationAlgorithm getDiversificationAlgorithm() {
    return diversificationAlgorithm;
  }

  public void setDiversificationAlgorithm(
      ProxReaderDiversificationAlgorithm diversificationAlgorithm) {
    this.diversificationAlgorithm = diversificationAlgorithm;
  }

  public String getDiversificationVector() {
    return diversificationVector;
  }

  public void setDiversificationVector(String diversificationVector) {
    this.diversificationVector = diversificationVector;
  }

  public Integer getS37BitAddSentinel() {
    return s37BitAddSentinel;
  }

  public void setS37BitAddSentinel(Integer s37BitAddSentinel) {
    this.s37BitAddSentinel = s37BitAddSentinel;
  }

  /**
   * Declared final, so subclasses cannot override how showIndicator is read or written.
   */
  public final Integer getShowIndicator() {
    return showIndicator;
  }

  public final void setShowIndicator(Integer showIndicator) {
    this.showIndicator = showIndicator;
  }

  @Override
  public Integer getRecordNumber() {
    return recordNumber;
  }

  /**
   * Always returns null; nothing in this class stores a date, so LogRecord callers must handle
   * null here.
   */
  @Override
  public Date getDate() {
    return null;
  }

  /**
   * Always returns null, since there is no user number field.
   */
  @Override
  public Integer getUserNumber() {
    return null;
  }

  public byte[] getResponse() {
    return response;
  }

  public void setResponse(byte[] response) {
    this.response = response;
  }

  /**
   * Any Integer, null included, is accepted; the value feeds equals and hashCode but not toString.
   */
  public void setRecordNumber(Integer recordNumber) {
    this.recordNumber = recordNumber;
  }

  /**
   * Starts from super.hashCode() and folds in 26 fields in alphabetical order, each time
   * multiplying by 31 and adding the field's hash, with null counting as 0. With every field null
   * the result is super.hashCode() times 31 to the 26th power, wrapped to int.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((allowableMap == null) ? 0 : allowableMap.hashCode());
    result = prime * result + ((applicationId == null) ? 0 : applicationId.hashCode());
    result =
        prime * result
            + ((authenticationAlgorithm == null) ? 0 : authenticationAlgorithm.hashCode());
    result = prime * result + ((authenticationMode == null) ? 0 : authenticationMode.hashCode());
    result = prime * result + ((cardDataType == null) ? 0 : cardDataType.hashCode());
    result = prime * result + ((cardType == null) ? 0 : cardType.hashCode());
    result = prime * result + ((communicationMode == null) ? 0 : communicationMode.hashCode());
    result =
        prime * result
            + ((diversificationAlgorithm == null) ? 0 : diversificationAlgorithm.hashCode());
    result =
        prime * result + ((diversificationVector == null) ? 0 : diversificationVector.hashCode());
    result = prime * result + ((fileLength == null) ? 0 : fileLength.hashCode());
    result = prime * result + ((fileNumber == null) ? 0 : fileNumber.hashCode());
    result = prime * result + ((fileOffset == null) ? 0 : fileOffset.hashCode());
    result = prime * result + ((forceSentinel == null) ? 0 : forceSentinel.hashCode());
    result = prime * result + ((keyNumber == null) ? 0 : keyNumber.hashCode());
    result = prime * result + ((keyOid == null) ? 0 : keyOid.hashCode());
    result = prime * result + ((maskBegin == null) ? 0 : maskBegin.hashCode());
    result = prime * result + ((maskCount == null) ? 0 : maskCount.hashCode());
    result = prime * result + ((recordNumber == null) ? 0 : recordNumber.hashCode());
    // Arrays.hashCode uses element values and gives 0 for a null array, matching the Arrays.equals
    // check in equals.
    result = prime * result + Arrays.hashCode(response);
    result = prime * result + ((reverse == null) ? 0 : reverse.hashCode());
    result = prime * result + ((s37BitAddSentinel == null) ? 0 : s37BitAddSentinel.hashCode());
    result = prime * result + ((shiftCount == null) ? 0 : shiftCount.hashCode());
    result = prime * result + ((shiftDirection == null) ? 0 : shiftDirection.hashCode());
    result = prime * result + ((showIndicator == null) ? 0 : showIndicator.hashCode());
    result = prime * result + ((slotNumber == null) ? 0 : slotNumber.hashCode());
    result = prime * result + ((special == null) ? 0 : special.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    // getClass rather than instanceof means a subclass instance never equals a plain
    // ProxDescriptorTableRecord, which keeps equality symmetric.
    if (getClass() != obj.getClass()) return false;
    // The cast cannot fail because the class check above has passed.
    ProxDescriptorTableRecord other = (ProxDescriptorTableRecord) obj;
    if (allowableMap == null) {
      if (other.allowableMap != null) return false;
    } else if (!allowableMap.equals(other.allowableMap)) return false;
    if (applicationId == null) {
      if (other.applicationId != null) return false;
    } else if (!applicationId.equals(other.applicationId)) return false;
    // Enum constants are compared with ==, which is exact for enums and treats two nulls as equal.
    if (authenticationAlgorithm != other.authenticationAlgorithm) return false;
    if (authenticationMode != other.authenticationMode) return false;
    if (cardDataType != other.cardDataType) return false;
    if (cardType != other.cardType) return false;
    if (communicationMode != other.communicationMode) return false;
    if (diversificationAlgorithm != other.diversificationAlgorithm) return false;
    if (diversificationVector == null) {
      if (other.diversificationVector != null) return false;
    } else if (!diversificationVector.equals(other.diversificationVector)) return false;
    if (fileLength == null) {
      if (other.fileLength != null) return false;
    } else if (!fileLength.equals(other.fileLength)) return false;
    if (fileNumber == null) {
      if (other.fileNumber != null) return false;
    } else if (!fileNumber.equals(other.fileNumber)) return false;
    if (fileOffset == null) {
      if (other.fileOffset != null) return false;
    } else if (!fileOffset.equals(other.fileOffset)) return false;
    if (forceSentinel == null) {
      if (other.forceSentinel != null) return false;
    } else if (!forceSentinel.equals(other.forceSentinel)) return false;
    if (keyNumber == null) {
      if (other.keyNumber != null) return false;
    } else if (!keyNumber.equals(other.keyNumber)) return false;
    if (keyOid == null) {
      if (other.keyOid != null) return false;
    } else if (!keyOid.equals(other.keyOid)) return false;
    if (maskBegin == null) {
      if (other.maskBegin != null) return false;
    } else if (!maskBegin.equals(other.maskBegin)) return false;
    if (maskCount == null) {
      if (other.maskCount != null) return false;
    } else if (!maskCount.equals(other.maskCount)) return false;
    // recordNumber takes part in equality, so identical settings stored under a different record
    // number are not equal.
    if (recordNumber == null) {
      if (other.recordNumber != null) return false;
    } else if (!recordNumber.equals(other.recordNumber)) return false;
    // Compares array contents; two null arrays are equal, while one null and one non-null are not.
    if (!Arrays.equals(response, other.response)) return false;
    if (reverse == null) {
      if (other.reverse != null) return false;
    } else if (!reverse.equals(other.reverse)) return false;
    if (s37BitAddSentinel == null) {
      if (other.s37BitAddSentinel != null) return false;
    } else if (!s37BitAddSentinel.equals(other.s37BitAddSentinel)) return false;
    if (shiftCount == null) {
      if (other.shiftCount != null) return false;
    } else if (!shiftCount.equals(other.shiftCount)) return false;
    if (shiftDirection == null) {
      if (other.shiftDirection != null) return false;
    } else if (!shiftDirection.equals(other.shiftDirection)) return false;
    if (showIndicator == null) {
      if (other.showIndicator != null) return false;
    } else if (!showIndicator.equals(other.showIndicator)) return false;
    if (slotNumber == null) {
      if (other.slotNumber != null) return false;
    } else if (!slotNumber.equals(other.slotNumber)) return false;
    if (special == null) {
      if (other.special != null) return false;
    } else if (!special.equals(other.special)) return false;
    // Reached only after all 26 compared fields match.
    return true;
  }

  @Override
  public String toString() {
    final StringBuilder strRep = new StringBuilder();

    strRep.append("SlotNumber: ").append(slotNumber).append("\n");
    strRep.append("AllowableMap: ").append(allowableMap).append("\n");
    strRep.append("ApplicationId: ").append(applicationId).append("\n");
    strRep.append("AuthenticationAlgorithm: ")
        .append(authenticationAlgorithm)
        .append("\n");
    strRep.append("AuthenticationMode: ").append(authenticationMode).append("\n");
    strRep.append("CardType: ").append(cardType).append("\n");
    strRep.append("CardDataType: ").append(cardDataType).append("\n");
    strRep.append("CommunicationMode: ").append(communicationMode).append("\n");
    strRep.append("DiversificationVector: ").append(diversificationVector).append("\n");
    strRep.append("DiversificationAlgorithm: ").append(diversificationAlgorithm).append("\n");
    strRep.append("FileLength: ").append(fileLength).append("\n");
    strRep.append("FileNumber: ").append(fileNumber).append("\n");
    strRep.append("FileOffset: ").append(fileOffset).append("\n");
    strRep.append("ForceSentinel: ").append(forceSentinel).append("\n");
    strRep.append("KeyNumber: ").append(keyNumber).append("\n");
    strRep.append("KeyOid: ").append(keyOid).append("\n");
    strRep.append("MaskBegin: ").append(maskBegin).append("\n");
    strRep.append("MaskCount: ").append(maskCount).append("\n");
    strRep.append("Reverse: ").append(reverse).append("\n");
    // The label drops the leading s of the field name.
    strRep.append("37BitAddSentinel: ").append(s37BitAddSentinel).append("\n");
    strRep.append("ShiftCount: ").append(shiftCount).append("\n");
    strRep.append("ShiftDirection: ").append(shiftDirection).append("\n");
    strRep.append("Special: ").append(special).append("\n");
    // Show indicator is the only label containing a space, and it closes the output with a
    // trailing newline.
    strRep.append("Show indicator: ").append(showIndicator).append("\n");

    return strRep.toString();
  }
}
