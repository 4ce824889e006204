// Stand-in for the maker's utility library: the application base class.
package utilslib;

import android.app.Application;

public class BaseApplication extends Application {
}
