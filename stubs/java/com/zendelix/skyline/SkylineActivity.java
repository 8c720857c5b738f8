// Stand-in for the Skyline AR screen (camera view with the horizon's labels), which cannot run
// here: a plain screen that takes the launch settings and shows what it would draw from.
package com.zendelix.skyline;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendelix.photodb.PhotoDatabase;

import java.io.File;

/**
 * Started with the extras of {@link SkylineLaunchConfig#toBundle()}; shows how many height and
 * label tiles are on the device and the units asked for.
 */
public class SkylineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoDatabase.getInstance().init(this);
        Bundle extras = getIntent().getExtras();
        boolean imperial = extras != null && extras.getBoolean(SkylineLaunchConfig.KEY_IMPERIAL_UNITS);
        TextView view = new TextView(this);
        view.setText("Skyline\n" + count("height") + " height tiles, " + count("label") + " label tiles\n"
                + (imperial ? "imperial" : "metric") + " units");
        setContentView(view);
    }

    private int count(String folder) {
        String[] files = new File(getFilesDir(), "skyline/" + folder).list();
        return files != null ? files.length : 0;
    }
}
