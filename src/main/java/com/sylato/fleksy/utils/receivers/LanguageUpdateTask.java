/*
 * Runnable that, when the language pack manager has a language source, starts DiagnosticService
 * once for each installed pack that passes isCompatible, passing the pack's code and base version
 * as intent extras.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.settings.language.LanguagePack;
import com.sylato.fleksy.settings.language.LanguagePackManager;
import com.sylato.fleksy.utils.DiagnosticService;

final class LanguageUpdateTask implements Runnable {

    private Context context;

    LanguageUpdateTask(PowerWifiConnectionReceiver powerWifiConnectionReceiver, Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        LanguagePackManager lanPackM = LanguagePackManager.getInstance(context);
        // Without a language source no pack is checked and no service is started.
        if (lanPackM.hasLanguageSource()) {
            for (LanguagePack langPack : lanPackM.getInstalledPacks()) {
                if (langPack.isCompatible()) {
                    new StringBuilder("Update available for: ").append(langPack.getLanguageCode());
                    // Each matching pack gets its own startService call, so several packs send
                    // several intents to the same service.
                    Intent intent = new Intent(context, DiagnosticService.class);
                    intent.putExtra("languageCode", langPack.getLanguageCode());
                    intent.putExtra("jetVersion", langPack.getBaseVersion());
                    // This task always sets the flag to true.
                    intent.putExtra("autoLanguageUpdate", true);
                    context.startService(intent);
                }
            }
        }
    }
}
