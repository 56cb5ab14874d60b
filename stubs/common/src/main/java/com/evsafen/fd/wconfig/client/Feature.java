// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client): how a config file is read.
package com.evsafen.fd.wconfig.client;

public class Feature {
    public static final Feature DEFAULT = create().build();

    private final boolean failOnNotExists;

    private Feature(boolean failOnNotExists) {
        this.failOnNotExists = failOnNotExists;
    }

    public static Builder create() {
        return new Builder();
    }

    public boolean isFailOnNotExists() {
        return failOnNotExists;
    }

    public static class Builder {
        private boolean failOnNotExists = true;

        public Builder setFailOnNotExists(boolean failOnNotExists) {
            this.failOnNotExists = failOnNotExists;
            return this;
        }

        public Feature build() {
            return new Feature(failOnNotExists);
        }
    }
}
