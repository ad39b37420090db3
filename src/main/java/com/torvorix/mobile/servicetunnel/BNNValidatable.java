/*
 * Contract for objects that check their own fields and report the result as an ErrorCode.
 */
package com.torvorix.mobile.servicetunnel;

public interface BNNValidatable {
    ErrorCode isValid();
}
