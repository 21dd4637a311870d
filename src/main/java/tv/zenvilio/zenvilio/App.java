/*
 * Declares the application class; it adds nothing to the Application base class.
 */
package tv.zenvilio.zenvilio;

import android.app.Application;

public class App extends Application {
}
