// Stand-in for the maker's shared library (com.evsafen.common.service.switchable): a part that ops can
// take offline and bring back.
package com.evsafen.common.service.switchable;

public interface Switchable {
    Result offline();

    Result online();

    class Result {
        private final boolean value;

        private Result(boolean value) {
            this.value = value;
        }

        public static Result success(boolean value) {
            return new Result(value);
        }

        public boolean getValue() {
            return value;
        }
    }
}
