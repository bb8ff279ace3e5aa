/*
 * Hosts the remote screen and ties one WebSocketHelper to the activity's lifecycle: it is built
 * once in onCreate, started on every onResume and stopped on every onPause. KeyView presses and
 * releases reach it unchanged through onKeyPressed and onKeyReleased.
 */
package tv.privara.rc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Screen of the remote controller: its KeyViews hand presses and releases to the websocket helper
 */
public class MainActivity extends Activity {
    private WebSocketHelper mWebSocketHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebSocketHelper = new WebSocketHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebSocketHelper.start();
    }

    @Override
    protected void onPause() {
        mWebSocketHelper.stop();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            // Starting settings pauses this activity, which stops the helper. Coming back runs
            // onResume, which starts it again, so the next press uses a newly chosen STB.
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onKeyPressed(String key) {
        mWebSocketHelper.onKeyPressed(key);
    }

    public void onKeyReleased(String key) {
        mWebSocketHelper.onKeyReleased(key);
    }
}
