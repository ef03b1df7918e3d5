/*
 * Holds counts of total and active users, timezones, exceptions, exception groups and calendars as
 * a mutable bean. equalsMaxLimits compares just four of the totals: users, timezones, exceptions
 * and exception groups. Ordinary equality is left to the EqualsSupport superclass.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.util.EqualsSupport;

/**
 * Suppresses the named Sonar rule for this class.
 */
@SuppressWarnings("squid:S1067")
public class SystemInfoActiveItemsRecord extends EqualsSupport {
  /**
   * Totals default to 0 until set; no setter checks the range, so negative values are kept.
   */
  private int totalUsers;
  private int totalTimezones;
  private int totalExceptions;
  private int totalExceptionGroups;
  private int totalCalendars;
  /**
   * Active counts are stored independently; nothing here keeps them at or below the matching
   * totals.
   */
  private int activeUsers;
  private int activeTimezones;
  private int activeExceptions;
  private int activeExceptionGroups;
  private int activeCalendars;

  public int getTotalUsers() {
    return totalUsers;
  }

  public void setTotalUsers(int totalUsers) {
    this.totalUsers = totalUsers;
  }

  public int getTotalTimezones() {
    return totalTimezones;
  }

  public void setTotalTimezones(int totalTimezones) {
    this.totalTimezones = totalTimezones;
  }

  public int getTotalExceptions() {
    return totalExceptions;
  }

  public void setTotalExceptions(int totalExceptions) {
    this.totalExceptions = totalExceptions;
  }

  public int getTotalExceptionGroups() {
    return totalExceptionGroups;
  }

  public void setTotalExceptionGroups(int totalExceptionGroups) {
    this.totalExceptionGroups = totalExceptionGroups;
  }

  public int getTotalCalendars() {
    return totalCalendars;
  }

  public void setTotalCalendars(int totalCalendars) {
    this.totalCalendars = totalCalendars;
  }

  public int getActiveUsers() {
    return activeUsers;
  }

  public void setActiveUsers(int activeUsers) {
    this.activeUsers = activeUsers;
  }

  public int getActiveTimezones() {
    return activeTimezones;
  }

  public void setActiveTimezones(int activeTimezones) {
    this.activeTimezones = activeTimezones;
  }

  public int getActiveExceptions() {
    return activeExceptions;
  }

  public void setActiveExceptions(int activeExceptions) {
    this.activeExceptions = activeExceptions;
  }

  public int getActiveExceptionGroups() {
    return activeExceptionGroups;
  }

  public void setActiveExceptionGroups(int activeExceptionGroups) {
    this.activeExceptionGroups = activeExceptionGroups;
  }

  public int getActiveCalendars() {
    return activeCalendars;
  }

  public void setActiveCalendars(int activeCalendars) {
    this.activeCalendars = activeCalendars;
  }

  /**
   * Checks only the totals for exception groups, exceptions, timezones and users, ignoring
   * totalCalendars and every active count, and does not call super.equals. A record with 500 users
   * and 10 active calendars matches one with 500 users and 0 active calendars if the other three
   * totals agree. obj must be non-null, because its class is read before any null check.
   */
  public boolean equalsMaxLimits(Object obj) {
    if (this == obj) return true;
    if (getClass() != obj.getClass()) return false;
    SystemInfoActiveItemsRecord other = (SystemInfoActiveItemsRecord) obj;
    if (totalExceptionGroups != other.totalExceptionGroups) return false;
    if (totalExceptions != other.totalExceptions) return false;
    if (totalTimezones != other.totalTimezones) return false;
    return totalUsers == other.totalUsers;
  }
}
