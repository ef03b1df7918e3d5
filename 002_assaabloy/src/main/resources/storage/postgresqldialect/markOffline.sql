UPDATE assaabloy_core_accesspoint SET dsr_connected = false WHERE dsr_connected = true;
