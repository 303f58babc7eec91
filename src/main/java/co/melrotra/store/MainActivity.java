package co.melrotra.store;

import android.os.Bundle;

import co.melrotra.store.push.NoposPushPlugin;
import co.melrotra.store.update.NoposUpdatePlugin;

import com.getcapacitor.BridgeActivity;

// The app's start: the Capacitor WebView shell with both local plugins registered.
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(NoposPushPlugin.class);
    registerPlugin(NoposUpdatePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
