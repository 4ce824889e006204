// Stand-in for the maker's utility library: input checks.
package utilslib;

import java.util.regex.Pattern;

public final class Validator {
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9-]+(\\.[A-Z0-9-]+)*\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    public static boolean isValidEmail(String email) {
        return EMAIL.matcher(email).matches();
    }
}
