/*
 * Reports FIELD_IS_EMPTY when the string form of any value is empty.
 */
package com.torvorix.mobile.servicetunnel;

import java.util.function.Predicate;

public class EmptyChecker<T> implements Predicate<T> {

    @Override
    public boolean test(Object value) {
        // Throws on a null value, so run NullChecker on the same values first.
        return value.toString().isEmpty();
    }

    public ErrorCode tests(Object ...  args) {
        for (Object s : args) {
            if (test(s)) {
                return ErrorCode.FIELD_IS_EMPTY;
            }
        }
        return ErrorCode.OK;
    }
}
