// Stand-in for the Flutter engine's embedding (FlutterActivity), which no registry here serves.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    public final Map<String, MethodChannel> channels = new LinkedHashMap<>();

    /** The method channel of this name, made on first use. */
    public final MethodChannel channel(String name) {
        // A real MethodChannel needs a messenger and a name; this one keeps neither.
        return channels.computeIfAbsent(name, key -> new MethodChannel());
    }

    /** Called once the activity is created, as the engine calls configureFlutterEngine. */
    public void configureEngine() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        configureEngine();
    }
}
