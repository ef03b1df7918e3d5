package com.assaabloy.shared.dsr.modules;

/**
 * The core's access-request channel handed to a door module. The door module takes it and asks
 * nothing of it.
 */
public interface AccessRequestInterface {
}
