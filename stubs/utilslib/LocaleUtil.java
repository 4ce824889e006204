// Stand-in for the maker's utility library: locale lookups.
package utilslib;

import java.util.Locale;

public final class LocaleUtil {
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
