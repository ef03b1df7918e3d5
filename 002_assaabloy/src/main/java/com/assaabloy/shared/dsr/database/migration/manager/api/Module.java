/*
 * Enumerates migratable modules. Each has a short name, a description returned by toString, and a
 * NamingStratergy; e.g. STORAGE maps table "command_queue_message" to
 * "assaabloy_core_command_queue_message".
 */
package com.assaabloy.shared.dsr.database.migration.manager.api;

public enum Module {

  STORAGE("storage", "Storage Database Version", new NamingStratergy("assaabloy_core_", "dsr_")), SARGENT("sargent", "Sargent Database Version", new NamingStratergy("assaabloy_ipr3_", "ipr3_")); 

  private String name;
  private NamingStratergy stratergy;
  private String description;
  
  private Module(String name, String description, NamingStratergy stratergy) {
    this.name = name;
    this.description = description;
    this.stratergy = stratergy;
  }

  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }

  public NamingStratergy getNamingStratergy() {
    return stratergy;
  }
  
  /**
   * Because toString returns the description, Module.valueOf(module.toString()) does not
   * round-trip.
   */
  @Override
  public String toString() {
    return description;
  }
}
