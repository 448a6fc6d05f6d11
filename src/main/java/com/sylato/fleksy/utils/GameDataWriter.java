/*
 * Runs the diagnostic service's private API steps in order: set gaming mode, write game data to a
 * file, then upload the data files. Any exception or native link error is only printed.
 */
package com.sylato.fleksy.utils;

final class GameDataWriter implements Runnable {

    final DiagnosticService service;

    GameDataWriter(DiagnosticService service) {
        this.service = service;
    }

    @Override public final void run() {
        try {
            service.privateApi.setIsGaming(true);

            service.privateApi.writeGameDataToFile();

            service.uploadDataFiles(true, false);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
