/*
 * Selects how much the logger prints: everything, or nothing.
 */
package com.briledex.a07073sy.utils.logger;

public enum LogLevel {

    /**
     * Full logging output
     */
    FULL,

    /**
     * No log output
     */
    NONE
}
