/*
 * Defines the fixed set of three agent service command constants.
 */
package org.quaterix.tcp;

public enum AgentServiceCommands {
    REQUEST_COUNTER_REPORT_DATA, REQUEST_CASH_INFO_REPORT_DATA, ON_RECONNECT;

}
