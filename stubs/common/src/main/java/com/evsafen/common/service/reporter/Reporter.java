// Stand-in for the maker's shared library (com.evsafen.common.service.reporter): a status report.
package com.evsafen.common.service.reporter;

import java.util.Map;

public interface Reporter {
    Result report();

    class Result {
        private final Map<String, String> value;

        private Result(Map<String, String> value) {
            this.value = value;
        }

        public static Result success(Map<String, String> value) {
            return new Result(value);
        }

        public Map<String, String> getValue() {
            return value;
        }
    }
}
