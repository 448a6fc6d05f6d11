/*
 * Launches the chooser's share intent into one chosen package, adjusting the intent for some
 * targets, then logs an analytics event and closes the chooser. The intent belongs to the chooser
 * and is changed in place, so the package, component and text changes stay on it.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.AnalyticsManager;

import java.util.List;

final class ShareTargetClickListener implements View.OnClickListener {
    private ShareTargetAdapter adapter;
    private ShareTarget target;

    ShareTargetClickListener(ShareTargetAdapter sta, ShareTarget t) {
        adapter = sta;
        target = t;
    }

    @Override
    public final void onClick(View v) {
        adapter.chooser.intent.setPackage(target.getPackageName());

        final Intent intent = adapter.chooser.intent;
        final String packageName = target.getPackageName();

        if (packageName.equals(adapter.chooser.context.getString(R.string.share_package_name_google_plus))) {
            List<ResolveInfo> list = adapter.chooser.context.getPackageManager().queryIntentActivities(intent, 0);
            // When more than one activity in that package accepts the intent, the component is
            // pinned to the sign-on activity if it is among them. With a single match, the package
            // alone decides.
            if (list.size() > 1) {
                for (final ResolveInfo ri : list) {
                    if (ri.activityInfo.name.equals("com.google.android.apps.plus.phone.SignOnActivity")) {
                        intent.setComponent(new ComponentName(packageName, "com.google.android.apps.plus.phone.SignOnActivity"));
                        break;
                    }
                }
            }

        } else if (packageName.equals(adapter.chooser.context.getString(R.string.share_package_name_instagram))) {
            final String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Example: "Try @Fleksy" becomes "Try #fleksy". Text with no tag gets "#fleksy"
            // appended with no space, and the check ignores case.
            final String replaced = extra.replace("@Fleksy", "#fleksy");
            intent.putExtra(Intent.EXTRA_TEXT, replaced.toLowerCase().contains("#fleksy".toLowerCase()) ? replaced : replaced + "#fleksy");

        } else if (packageName.equals(adapter.chooser.context.getString(R.string.share_package_name_pinterest))) {
            final String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
            final String replaced = extra.replace("@Fleksy", "#fleksy");
            intent.putExtra(Intent.EXTRA_TEXT, replaced);
        }

        adapter.chooser.startActivity(adapter.chooser.intent);
        AnalyticsManager.getInstance(adapter.chooser.context).trackEventByIdWithValue(R.string.analytics_event_social, R.string.analytics_event_prop_shared_with, target.getLabel());
        // Finishing right after startActivity removes the chooser once the target app opens.
        adapter.chooser.finish();
    }
}
