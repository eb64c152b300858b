/*
 * Tests PantheraMessagingService by handing it push messages built with RemoteMessage.Builder,
 * then checking the notification tray, the web event seen through Puente, and the receipts posted
 * to a local ServidorRecibos. Each test starts with the process reported as cached, in the
 * background, and may move it to the foreground with delante. A chat_datos message in the
 * background becomes a notification plus a receipt. In the foreground it goes to the web and the
 * receipt is still sent. Another mode only reaches the web event.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PantheraMessagingServiceTest {
    /**
     * The receipt value the tests expect to be posted; the short and spaced ones in
     * reciboOUrlQueNoValenNoMandanNada are not.
     */
    private static final String RECIBO = "rcb_0123456789.abcdefghij";

    private ServidorRecibos servidor;
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager bandeja = app.getSystemService(NotificationManager.class);

    @Before
    public void arrancar() throws Exception {
        // A new server per test on a fresh port; its constructor also makes its certificate the
        // default for HTTPS connections in this JVM.
        servidor = new ServidorRecibos();
        // Every test starts in the background.
        importancia(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @After
    public void parar() {
        servidor.close();
    }

    private ShadowNotificationManager avisos() {
        return shadowOf(bandeja);
    }

    private static void delante() {
        importancia(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private static void importancia(int importancia) {
        ActivityManager.RunningAppProcessInfo vida = new ActivityManager.RunningAppProcessInfo();
        // The only process listed carries this pid, so the importance set here is the one reported
        // for the app.
        vida.processName = "com.lorvonor.os";
        vida.pid = Process.myPid();
        vida.importance = importancia;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
            .setProcesses(Collections.singletonList(vida));
    }

    private RemoteMessage.Builder chat(String recibo, String url) {
        // Each chat message carries the same fields, with recibo and reciboUrl varying; addData on
        // the returned builder overrides a field for one test.
        return new RemoteMessage.Builder("club@fcm.googleapis.com").setMessageId("m1")
            .addData("modo", "chat_datos").addData("titulo", "Clase de las 7")
            .addData("texto", "Queda una plaza").addData("avisoId", "a7").addData("ruta", "/chat/3")
            .addData("recibo", recibo).addData("reciboUrl", url);
    }

    private void recibir(RemoteMessage aviso) {
        // A new service instance for each message, called directly on the test thread.
        Robolectric.setupService(PantheraMessagingService.class).onMessageReceived(aviso);
    }

    @Test
    public void enSegundoPlanoAvisaYMandaElRecibo() throws Exception {
        recibir(chat(RECIBO, servidor.url()).build());

        // The notification is tagged with the avisoId and uses id 0.
        Notification aviso = avisos().getNotification("a7", 0);
        assertNotNull(aviso);
        assertEquals("avisos", aviso.getChannelId());
        assertEquals("Clase de las 7", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Queda una plaza", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel canal = bandeja.getNotificationChannel("avisos");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        // The tap intent saved in the PendingIntent opens MainActivity and carries the message id,
        // avisoId, ruta and the tipo chat.
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("m1", toque.getStringExtra("google.message_id"));
        assertEquals("a7", toque.getStringExtra("avisoId"));
        assertEquals("/chat/3", toque.getStringExtra("ruta"));
        assertEquals("chat", toque.getStringExtra("tipo"));
        // The receipt body is exactly one JSON field, and the server saw the header X-Cliente set
        // to nativo.
        assertEquals(Collections.singletonList("{\"recibo\":\"" + RECIBO + "\"}"), servidor.cuerpos);
        assertEquals("nativo", servidor.clientes.get(0));

        // The same avisoId replaces the notification; the channel the user changed stays as it is.
        canal.setImportance(NotificationManager.IMPORTANCE_LOW);
        bandeja.createNotificationChannel(canal);
        recibir(chat(RECIBO, servidor.url()).addData("texto", "Ya no quedan").build());
        // Only one notification: the second one with tag a7 and id 0 replaced the first.
        assertEquals(1, avisos().size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, bandeja.getNotificationChannel("avisos").getImportance());
    }

    @Test
    public void pantallaBloqueadaCuentaComoSegundoPlano() throws Exception {
        delante();
        // In the foreground with the keyguard locked there is still a notification and one
        // receipt.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        recibir(chat(RECIBO, servidor.url()).build());
        assertNotNull(avisos().getNotification("a7", 0));
        assertEquals(1, servidor.cuerpos.size());
    }

    @Test
    public void delanteLaWebRecibeElMensaje() throws Exception {
        Puente puente = Puente.arrancar();
        String eventos = puente.escuchar("PushNotifications", "pushNotificationReceived");
        delante();
        recibir(chat(RECIBO, servidor.url()).build());
        // In the foreground the message reaches the web as pushNotificationReceived with its data
        // map; no notification is posted, and the receipt is still sent.
        JSONObject mensaje = puente.respuesta(eventos).getJSONObject("data");
        assertEquals("m1", mensaje.getString("id"));
        assertEquals("Queda una plaza", mensaje.getJSONObject("data").getString("texto"));
        assertEquals(0, avisos().size());
        assertEquals(1, servidor.cuerpos.size());
    }

    @Test
    public void otroModoVaSoloALaClaseBase() throws Exception {
        Puente puente = Puente.arrancar();
        String eventos = puente.escuchar("PushNotifications", "pushNotificationReceived");
        // Mode promo while in the background: the web gets the event with the data intact, but
        // there is no notification and no receipt.
        recibir(chat(RECIBO, servidor.url()).addData("modo", "promo").build());
        assertEquals("promo", puente.respuesta(eventos).getJSONObject("data").getJSONObject("data").getString("modo"));
        assertEquals(0, avisos().size());
        assertTrue(servidor.cuerpos.isEmpty());
    }

    @Test
    public void reciboOUrlQueNoValenNoMandanNada() throws Exception {
        String bien = servidor.url();
        // Four bad inputs, one per call: a short receipt, one with spaces, an http URL and a
        // different path. Each still shows the notification but posts nothing.
        recibir(chat("corto", bien).build());
        recibir(chat("con espacios no vale nada", bien).build());
        recibir(chat(RECIBO, bien.replace("https://", "http://")).build());
        recibir(chat(RECIBO, bien.replace("/api/chat/recibo", "/api/chat/otro")).build());
        assertNotNull(avisos().getNotification("a7", 0));
        assertTrue(servidor.cuerpos.isEmpty());
    }

    @Test
    public void avisosApagadosNiAvisoNiRecibo() throws Exception {
        // With notifications turned off, neither the notification nor the receipt goes out.
        avisos().setNotificationsEnabled(false);
        recibir(chat(RECIBO, servidor.url()).build());
        assertNull(avisos().getNotification("a7", 0));
        assertTrue(servidor.cuerpos.isEmpty());
    }
}
