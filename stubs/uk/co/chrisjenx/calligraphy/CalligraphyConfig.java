// Stand-in for the font library's configuration: keeps the default font settings.
package uk.co.chrisjenx.calligraphy;

/**
 * initDefault keeps the config with no getter, unlike Calligraphy, whose get() hands it to its
 * inflater.
 */
public class CalligraphyConfig {
    private static CalligraphyConfig instance;
    private final String fontPath;
    private final int attrId;

    CalligraphyConfig(String fontPath, int attrId) {
        this.fontPath = fontPath;
        this.attrId = attrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        instance = config;
    }

    public static class Builder {
        private String fontPath;
        private int attrId;

        public Builder setDefaultFontPath(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        public Builder setFontAttrId(int attrId) {
            this.attrId = attrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(fontPath, attrId);
        }
    }
}
