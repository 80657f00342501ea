// Stand-in for Crashlytics' CrashlyticsCore (crash reports to Fabric's servers, not served): holds whether
// crash reporting is disabled.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
