/*
 * Shows a splash screen with a styled app title and the build version. After 800 ms it opens
 * either the recording view (MODE 1) or the main screen, depending on show_view_on_startup, then
 * finishes itself so Back does not return to it.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.FileUtils;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Переход на нужный экран в зависимости от настройки show_view_on_startup.
     */
    private void navigateToNextScreen() {
        final boolean showViewOnStartup =
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("show_view_on_startup", false);
        if (showViewOnStartup) {
            Intent intent = new Intent(this, RecViewActivity.class);
            intent.putExtra("MODE", 1);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tv = findViewById(R.id.app_name);
        // The title is HTML markup that FileUtils.fromHtml turns into styled spans; SPANNABLE
        // stores the text as a Spannable.
        String text = "<b><font color='blue'>Dia</font><font color='red'><i>Card</i></font></b>";
        tv.setText(FileUtils.fromHtml(text), TextView.BufferType.SPANNABLE);

        TextView versionTextView = (TextView) findViewById(R.id.version_showcase);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTextView.setText(String.format(Locale.ROOT, "Build: %s", version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The Handler is created on the UI thread in onCreate, so navigation runs there after the
        // 800 ms delay.
        new Handler().postDelayed(this::navigateToNextScreen, 800);
    }

}
