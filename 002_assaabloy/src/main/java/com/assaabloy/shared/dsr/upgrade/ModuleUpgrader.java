package com.assaabloy.shared.dsr.upgrade;

/**
 * Code that a module runs as part of one upgrade step, after that step's script.
 */
public interface ModuleUpgrader {

	void upgrade(int version);
}
