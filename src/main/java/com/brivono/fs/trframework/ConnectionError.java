/*
 * Names six connection failure kinds, from timeout to invalid parameter.
 */
package com.brivono.fs.trframework;

public enum ConnectionError {
    Timeout,

    NotConnected,

    OperationFailed,

    ConnectionFailed,

    Disconnected,

    InvalidParam
}
