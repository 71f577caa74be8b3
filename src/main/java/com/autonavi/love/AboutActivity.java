/*
 * Shows the about screen with the installed version, or a newer version cached in preferences
 * along with an update button. It also has entries that open job and privacy web pages. Tapping
 * update hands the cached Version to startDownload, which queues the APK with the system
 * DownloadManager.
 */
package com.autonavi.love;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Version;
import com.autonavi.love.helper.JsonPrefs;
import com.autonavi.love.webpage.WebActivity;
import com.google.gson.reflect.TypeToken;

@SuppressLint("NewApi")
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    public TextView ixnoriaVersionText, releaseVersionText;
    private Button updateButton;
    private Version version;

    /**
     * A Version read from JsonPrefs under "app_version_data" means a newer build is known, so its
     * div is shown with the new-version label and the update button is revealed. Otherwise the
     * installed versionName is shown, or nothing if the package lookup failed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        Button left = (Button) findViewById(R.id.btn_left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.txt_title);
        ixnoriaVersionText = (TextView) findViewById(R.id.ixnoria_version);
        releaseVersionText = (TextView) findViewById(R.id.release_version);
        title.setText(getString(R.string.about));
        findViewById(R.id.job_layout).setOnClickListener(this);
        findViewById(R.id.privacy_layout).setOnClickListener(this);
        TextView versionTextView = ((TextView) findViewById(R.id.version));
        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        version = JsonPrefs.getJson(this, "app_version_data", new TypeToken<Version>() {
        });
        PackageInfo pkInfo = null;
        try {
            pkInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (version == null) {
            if (pkInfo != null) {
                versionTextView.setText(getString(R.string.version_wording) + " " + pkInfo.versionName);
            }
        } else {
            versionTextView.setText(getString(R.string.new_version) + " " + version.div);
            updateButton.setVisibility(View.VISIBLE);
        }
        MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        // The job and privacy entries open the same WebActivity and differ only in the "page"
        // extra: 1 for jobs, 0 for privacy.
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.job_layout:
                Intent i = new Intent(AboutActivity.this, WebActivity.class);
                i.putExtra("page", 1);
                this.startActivity(i);
                break;
            case R.id.privacy_layout:
                i = new Intent(AboutActivity.this, WebActivity.class);
                i.putExtra("page", 0);
                this.startActivity(i);
                break;
            case R.id.btn_update:
                startDownload(this, version);
                // Disabling the button after queueing stops repeated taps from enqueueing the same
                // download again.
                updateButton.setEnabled(false);
                break;
        }
    }

    @SuppressLint("NewApi")
    public static void startDownload(final Context context, Version mversion) {
        if (mversion != null) {
            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(mversion.PackageURL);
            //保存位置
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ChangZai_" + mversion.div + ".apk");
            request.setTitle(context.getString(R.string.update_notification_title));
            request.setDescription(mversion.UpdateDesc);
            // The completion notification is requested only above API 10. Above API 15 metered
            // networks are refused, while older releases restrict the download to Wi-Fi instead.
            if (Build.VERSION.SDK_INT > 10) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            if (Build.VERSION.SDK_INT > 15) {
                request.setAllowedOverMetered(false);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            request.setMimeType("application/vnd.android.package-archive");
            dManager.enqueue(request);
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.update_new_version), Toast
                    .LENGTH_SHORT)
                    .show();
            return;
        }
    }
}
