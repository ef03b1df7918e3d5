package com.assaabloy.shared.dsr.model.callback;

/**
 * An endpoint that the service calls back with door events. The command queue logs under this
 * name.
 */
public class CallbackEndpoint {
}
