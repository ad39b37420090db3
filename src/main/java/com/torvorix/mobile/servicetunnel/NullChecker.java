/*
 * Reports FIELD_IS_NULL when any argument is null.
 */
package com.torvorix.mobile.servicetunnel;

import java.util.function.Predicate;

public class NullChecker<T> implements Predicate<T> {

    /**
     * Stops at the first null; no arguments, or none that are null, give OK.
     */
    public ErrorCode tests(Object ...  args) {
        for (Object s : args) {
            if (test(s)) {
                return ErrorCode.FIELD_IS_NULL;
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public boolean test(Object object) {
        return object == null;
    }
}
