// Stand-in for the ad SDK's constants: the config keys of the ad server's address.
package net.nend.android.internal.util;

public final class Constants {

    public enum ConfigKey {
        ADSCHEME("AdScheme"),
        ADAUTHORITY("AdAuthority"),
        ADPATH("AdPath");

        public final String key;

        ConfigKey(String key) {
            this.key = key;
        }
    }
}
