/*
 * Receives the package installer's broadcast for an install session and passes its status to the
 * WebTask in statusListener; when user consent is needed, it opens the supplied confirmation
 * screen instead and reports only if that fails.
 */
package com.telrevia.oyun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import unnamed.WebTask;

/**
 * Kurulum oturumunun sonucunu alır; gerekirse kurulum onay ekranını açar, sonucu o anki
 * güncelleme işleminin dinleyicisine iletir.
 */
public final class GuncelleAlici extends BroadcastReceiver {

    /** Şu anki güncelleme işlemine ait durum dinleyicisi. */
    public static volatile WebTask statusListener;

    @Override
    public void onReceive(final Context c, final Intent i) {
        // A missing status extra counts as a failure, never as success.
        final int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent onay = i.getParcelableExtra(Intent.EXTRA_INTENT);
            boolean ok = false;
            if (onay != null) {
                try {
                    // A receiver's context is not an activity, so the new-task flag is needed to
                    // start the screen from here.
                    c.startActivity(onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ok = true;
                } catch (final Exception e) {
                    // Ekran açılamadı; aşağıda başarısızlık olarak bildirilir.
                }
            }
            // Onay ekranı açılamadıysa işlem çakılı kalmasın: sonuç iletilir.
            if (!ok) {
                final var l = statusListener;
                if (l != null)
                    l.invoke(PackageInstaller.STATUS_FAILURE, "no installer screen");
            }
            // Once the screen has opened, nothing is reported yet; the final status is expected in
            // a later broadcast to this receiver.
            return;
        }
        // The volatile field is read once into a local, so the null check and the call see the
        // same listener.
        final var l = statusListener;
        if (l != null)
            l.invoke(status, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
