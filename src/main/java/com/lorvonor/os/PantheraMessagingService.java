/*
 * Handles incoming Firebase messages, taking over only data messages whose "modo" is "chat_datos"
 * and passing all others to the Capacitor push plugin's base service. A chat message goes to the
 * web when the app is in front and unlocked, and otherwise becomes a notification on the "avisos"
 * channel. Either success triggers a delivery receipt, posted over HTTPS by a helper thread
 * running CallbackRunner kind 1.
 */
package com.lorvonor.os;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PantheraMessagingService extends MessagingService {
    private static final String CANAL = "avisos";
    private static final String MODO_CHAT_DATOS = "chat_datos";
    private static final String REGISTRO = "ClubAvisos";
    /**
     * The handler waits at most 3000 ms for the receipt thread. One attempt can take longer (4000
     * ms connect and read timeouts, then a 1500 ms pause and a retry), so the thread may outlive
     * the handler.
     */
    private static final long ESPERA_RECIBO_MS = 3_000;
    private static final long PAUSA_REINTENTO_MS = 1_500;
    private static final int ESPERA_MS = 4_000;
    private static final String FIN_RUTA_RECIBO = "/api/chat/recibo";


    /**
     * Keeps dato as given when it has any non-blank character. null and "  " give salvavidas,
     * while " x " stays " x ".
     */
    private String alguien(String dato, String salvavidas) {
        if (dato != null && !dato.trim().isEmpty()) return dato;
        return salvavidas;
    }

    @Override
    public void onMessageReceived(RemoteMessage aviso) {
        Map<String, String> dentro = aviso.getData();
        if (!MODO_CHAT_DATOS.equals(dentro.get("modo"))) {
            super.onMessageReceived(aviso);
            return;
        }

        // visto becomes true once the web got the message or a notification was posted, and only
        // then is a receipt sent.
        boolean visto;
        if (appDelante()) {
            pasarAWeb(aviso);
            visto = true;
        } else {
            visto = mostrarAviso(aviso, dentro);
        }
        if (visto) {
            reciboEnSegundoPlano(dentro.get("recibo"), dentro.get("reciboUrl"));
        }
    }

    private boolean appDelante() {
        try {
            KeyguardManager pantalla = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // A locked screen counts as background even with the process in front, so the user
            // gets a notification. Any failure also answers false, which leads to the notification
            // branch.
            if (pantalla != null && pantalla.isKeyguardLocked()) return false;

            ActivityManager.RunningAppProcessInfo vida = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(vida);
            return vida.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void pasarAWeb(RemoteMessage aviso) {
        try {
            // Failures are only logged; the message still counts as seen and the receipt is still
            // sent.
            super.onMessageReceived(aviso);
        } catch (Throwable no_ha_salido) {
            Log.w(REGISTRO, "no se ha podido pasar el aviso a la app: " + no_ha_salido.getClass().getSimpleName());
        }
    }

    private boolean mostrarAviso(RemoteMessage aviso, Map<String, String> dentro) {
        String titulo = alguien(dentro.get("titulo"), "Club");
        String cuerpo = alguien(dentro.get("texto"), "Tienes un aviso nuevo en la app.");
        // avisoId doubles as the notification tag with id 0. A new message with the same avisoId
        // replaces the earlier notification, and messages without one all share the tag "chat".
        String etiqueta = alguien(dentro.get("avisoId"), "chat");

        NotificationManager bandeja = getSystemService(NotificationManager.class);
        try {
            if (bandeja == null) return false;
            prepararCanal(bandeja);
            if (!avisosPermitidos(bandeja)) return false;

            Notification.Builder anuncio = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_panthera)
                .setColor(getColor(R.color.panthera_aviso))
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(alTocar(aviso, dentro, etiqueta));
            bandeja.notify(etiqueta, 0, anuncio.build());
            return true;
        } catch (Throwable else_la_caga_legacy) {
            Log.w(REGISTRO, "notificación de chat sencilla: " + else_la_caga_legacy.getClass().getSimpleName());
            try {
                Notification.Builder anuncio = new Notification.Builder(this, CANAL)
                    .setSmallIcon(R.drawable.ic_stat_panthera)
                    .setContentTitle(titulo)
                    .setContentText(cuerpo)
                    .setAutoCancel(true);
                bandeja.notify(etiqueta, 0, anuncio.build());
                return true;
            } catch (Throwable no_hay_manera) {
                Log.e(REGISTRO, "no se ha podido enseñar el aviso de chat: " + no_hay_manera.getClass().getSimpleName());
                return false;
            }
        }
    }

    private boolean avisosPermitidos(NotificationManager bandeja) {
        NotificationManagerCompat legal = NotificationManagerCompat.from(this);
        if (!legal.areNotificationsEnabled()) return false;

        NotificationChannel conducto = bandeja.getNotificationChannel(CANAL);
        // A channel not created yet counts as allowed; IMPORTANCE_NONE marks a channel the user
        // blocked.
        return conducto == null || conducto.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private void prepararCanal(NotificationManager bandeja) {
        // An existing channel is left alone, so the values below apply only at first creation and
        // any changes the user made survive.
        if (bandeja.getNotificationChannel(CANAL) != null) return;

        NotificationChannel conducto = new NotificationChannel(
            CANAL, "Avisos del club", NotificationManager.IMPORTANCE_HIGH);
        conducto.setDescription("Clases, plazas libres, recibos e invitaciones");
        conducto.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        conducto.enableVibration(true);
        conducto.enableLights(true);
        conducto.setLightColor(Color.parseColor("#00AACC"));
        bandeja.createNotificationChannel(conducto);
    }

    private PendingIntent alTocar(RemoteMessage aviso, Map<String, String> dentro, String etiqueta) {
        Intent abrir = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP clears the
        // activities above an existing MainActivity in its task.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String idMensaje = aviso.getMessageId();
        // Falls back to the tag so this extra is never null. ruta defaults to "/avisos" and tipo
        // to "chat".
        abrir.putExtra("google.message_id", idMensaje == null ? etiqueta : idMensaje);
        abrir.putExtra("avisoId", alguien(dentro.get("avisoId"), ""));
        abrir.putExtra("ruta", alguien(dentro.get("ruta"), "/avisos"));
        abrir.putExtra("tipo", alguien(dentro.get("tipo"), "chat"));

        // Using the tag's hash as request code keeps the pending intents of different tags apart.
        // FLAG_UPDATE_CURRENT lets a repeat of the same tag replace its extras.
        return PendingIntent.getActivity(
            this, etiqueta.hashCode(), abrir,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void reciboEnSegundoPlano(String recibo, String url) {
        Thread avisador = new Thread(
            new CallbackRunner(1, recibo, this, url),
            "club-recibo-chat");
        avisador.start();
        try {
            avisador.join(ESPERA_RECIBO_MS);
        } catch (InterruptedException hasta_luego) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on the receipt thread. Any failure, including an interrupted retry pause, is logged by
     * exception class only and never leaves the thread.
     */
    public static void sendReceiptAsync(PantheraMessagingService servicio, String recibo, String url) {
        try {
            servicio.mandarRecibo(recibo, url);
        } catch (Throwable no_hay_recibo) {
            Log.w(REGISTRO, "recibo del chat sin mandar: " + no_hay_recibo.getClass().getSimpleName());
        }
    }

    private void mandarRecibo(String recibo, String url) throws IOException, InterruptedException, JSONException {
        if (recibo == null || !recibo.matches("[A-Za-z0-9._-]{20,300}")) return;
        if (url == null || !url.startsWith("https://") || !url.endsWith(FIN_RUTA_RECIBO)) {
            return;
        }

        byte[] carta = new JSONObject().put("recibo", recibo).toString().getBytes(StandardCharsets.UTF_8);
        try {
            // Only an IOException triggers the single retry; a second one propagates to
            // sendReceiptAsync.
            enviar(url, carta);
        } catch (IOException se_perdio) {
            // Un único reintento tras una pausa.
            Thread.sleep(PAUSA_REINTENTO_MS);
            enviar(url, carta);
        }
    }

    private void enviar(String url, byte[] carta) throws IOException {
        HttpURLConnection puesto = (HttpURLConnection) new URL(url).openConnection();
        try {
            puesto.setConnectTimeout(ESPERA_MS);
            puesto.setReadTimeout(ESPERA_MS);
            puesto.setRequestMethod("POST");
            puesto.setDoOutput(true);
            puesto.setFixedLengthStreamingMode(carta.length);
            puesto.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            puesto.setRequestProperty("X-Cliente", "nativo");

            try (OutputStream cuerpo = puesto.getOutputStream()) {
                cuerpo.write(carta);
            }
            // Reading the code completes the exchange. The status is not checked, so any HTTP
            // answer counts as delivered and only I/O errors lead to a retry.
            puesto.getResponseCode();
        } finally {
            puesto.disconnect();
        }
    }
}
