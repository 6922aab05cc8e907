// Stand-in for Qt 5's Android loader activity, which no registry serves: a plain Activity. It loads
// no Qt library and starts no native program; the Qt host's part is played by whoever calls
// AppActivity's public methods.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
