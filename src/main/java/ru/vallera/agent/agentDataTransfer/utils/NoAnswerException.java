package ru.vallera.agent.agentDataTransfer.utils;

/**
 * Unchecked, and carries no message or cause: the device did not answer in time.
 */
public class NoAnswerException extends RuntimeException{
}
