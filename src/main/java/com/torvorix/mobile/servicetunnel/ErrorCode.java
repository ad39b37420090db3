/*
 * Result codes, each with a fixed integer that NativeResult writes as error_code.
 */
package com.torvorix.mobile.servicetunnel;

public enum ErrorCode {
    OK(0),
    UNHANDLED(1),
    NOT_IMPLEMENTED(2),
    EXECUTION_FAILED(980),
    EXECUTION_INTERRUPTED(981),
    VPN_REQUEST_DECLINED_OR_INVALID(990),
    FIELD_IS_NULL(1000),
    FIELD_IS_EMPTY(1001),
    NO_ACCESS_TIERS_PRESENT(1002),

    SERVICE_TUNNEL_ALREADY_STARTED_OR_CONFIG_MISSING(1100),
    SERVICE_TUNNEL_MISSING(1101),
    BAD_CONFIG(1200),
    BAD_KEY(1201),
    IO_FAILURE(1202),
    PARSING_FAILURE(1203),
    UNKNOWN_HOST(1204),
    CONFIG_MISSING(1205);

    private final int value;
    ErrorCode(int value) { this.value = value; }

    public int getValue() { return this.value; }
    /**
     * Every code except OK, whose value is 0, counts as bad, so isOK and isBad always give
     * opposite answers.
     */
    public boolean isBad() { return this.value != ErrorCode.OK.getValue(); }
    public boolean isOK() { return this.value == ErrorCode.OK.getValue(); }
}
