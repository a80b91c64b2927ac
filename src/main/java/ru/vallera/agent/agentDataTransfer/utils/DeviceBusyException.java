/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package ru.vallera.agent.agentDataTransfer.utils;

public class DeviceBusyException extends RuntimeException{
}
