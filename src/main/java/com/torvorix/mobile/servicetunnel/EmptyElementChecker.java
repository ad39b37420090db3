/*
 * Checks the elements inside arrays, rather than the arrays themselves, for an empty string form.
 */
package com.torvorix.mobile.servicetunnel;

import java.util.function.Predicate;

public class EmptyElementChecker<T> implements Predicate<T> {

    @Override
    public boolean test(Object value) {
        return value.toString().isEmpty();
    }

    /**
     * Returns FIELD_IS_EMPTY at the first empty element; empty arrays and no arguments give OK, so
     * {"a"} together with {} passes.
     */
    public ErrorCode tests(Object[] ...  args) {
        for (Object[] elements : args) {
            for (Object e : elements) {
                if (test(e)) {
                    return ErrorCode.FIELD_IS_EMPTY;
                }
            }
        }
        return ErrorCode.OK;
    }
}
