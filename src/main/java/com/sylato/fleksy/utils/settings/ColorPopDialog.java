/*
 * Builds an alert dialog holding the view colorPop, seeded with the pop color saved in
 * ExtensionManager. The positive button saves colorPop.a() back and broadcasts a local
 * layout-update intent. The negative button only dismisses. The caller still has to create or show
 * the builder.
 */
package com.sylato.fleksy.utils.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.sylato.fleksy.kb.R;

public final class ColorPopDialog extends AlertDialog.Builder {

    public ColorPopDialog(final Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        // These params size the outer horizontal layout; a fresh set is made below for the child
        // view.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final ExtensionManager extensionManager = ExtensionManager.getInstance(context);
        final com.b.a.a_2 colorPop = new com.b.a.a_2(context);
        int color = extensionManager.getPopColor();
        // The same stored color is passed to c, b and a before the view is added.
        colorPop.c(color);
        colorPop.b(color);
        colorPop.a(color);



        params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layout.addView(colorPop, params);

        setView(layout);

        setPositiveButton(R.string.color_pop_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // setPopColor commits synchronously, so the new color is already stored when the
                // broadcast goes out.
                extensionManager.setPopColor(colorPop.a());
                // Sent only through LocalBroadcastManager, so only in-process receivers registered
                // for this exact action string get it.
                Intent updateIntent = new Intent("com.sylato.fleksy.keyboard.update.layout");

                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

            }
        });
        setNegativeButton(R.string.color_pop_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

}
