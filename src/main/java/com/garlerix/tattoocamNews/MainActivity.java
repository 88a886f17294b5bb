/*
 * Loads the news feed when the activity is created and shows the item's body and version as a long
 * toast. It also inflates the options menu from the menu id.
 */
package com.garlerix.tattoocamNews;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

public class MainActivity extends Activity {

    private final int dialogId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutResources.activity_main);
        // Passing null as the url keeps NewsLoader's default url. load downloads only if the
        // constructor's network check found a connection; otherwise it shows an error toast and
        // never calls back.
        NewsLoader loader = new NewsLoader(this, new NewsLoader.NewsCallback() {
            @Override
            public void onNewsLoaded(NewsParser.NewsItem result) {
                Toast t;
                if (result == null) {
                    t = Toast.makeText(MainActivity.this, "Result failed!", Toast.LENGTH_LONG);
                } else {
                    t = Toast.makeText(MainActivity.this, "NEWS: " + result.body + " VER:" + result.version, Toast.LENGTH_LONG);
                }
                t.show();
            }
        },null);
        loader.load();
	}

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(AppResources.MenuResources.activity_main, menu);
		return true;
	}

}
