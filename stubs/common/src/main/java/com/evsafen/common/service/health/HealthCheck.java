// Stand-in for the maker's shared library (com.evsafen.common.service.health): a health check.
package com.evsafen.common.service.health;

public interface HealthCheck {
    Result check();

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
