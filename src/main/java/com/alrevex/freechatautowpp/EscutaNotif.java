/*
 * Listens for posted notifications and auto-replies to messages from one configured app through
 * the notification's own reply action. onNotificationPosted filters them and sets a block flag, so
 * notifications arriving while one is in progress are dropped. operate gets the matched rule,
 * sender and reply text as a Bundle, finds an action whose remote input label contains the sender,
 * and collects its RemoteInputs. responde fills those inputs, checks repeat suppression and delay,
 * and fires the action's PendingIntent. The last rule, last sender, last notification time and the
 * reply counters are kept in a preferences file so they outlast the service.
 */
package com.alrevex.freechatautowpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("OverrideAbstract")
public class EscutaNotif extends NotificationListenerService {


    /**
     * Collects RemoteInputs from the chosen action for the current notification; cleared after a
     * send and on most give-up paths.
     */
    private final ArrayList<RemoteInput> remoteInputs = new ArrayList<>();
    /**
     * checkSbn is the notification being answered; ultimaSbn is the last one answered this
     * session. The delay check compares their post times.
     */
    StatusBarNotification checkSbn;
    StatusBarNotification ultimaSbn;
    /**
     * Set while one notification is being processed; cleared on the exit paths of operate and
     * responde, and on any notification removal.
     */
    private boolean block;
    private PendingIntent pendingIntent = null;
    private int quantasRespostas = 0;
    private int lastRuleId = 0;
    private int idRegraAtual = 0;
    private int quantosContatos = 0;
    private int quantosGrupos = 0;
    SharedPreferences sharedPref = null;
    SharedPreferences misc = null;
    private String pacote = "";
    String ultimoQuem= "";

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Two files are reopened on every notification: "<package>_preferences" holds user
        // settings (target package, delay, repeat switch), and the plain-named file holds runtime
        // state and counters.
        sharedPref = getSharedPreferences(getResources().getString(R.string.self_nome_pacote) + "_preferences", Context.MODE_PRIVATE);
        misc = getSharedPreferences(getResources().getString(R.string.self_nome_pacote), Context.MODE_PRIVATE);

        // Passes non-ongoing notifications whose category is null or exactly "msg"; any other
        // category, including calls, is ignored.
        if (!sbn.isOngoing() && (sbn.getNotification().category == null || (!sbn.getNotification().category.contains("call") && sbn.getNotification().category.equals("msg")))) {
            pacote = sharedPref.getString("key_pacote_alterado", "com.whatsapp");

            // The package from settings, or the default given to getString, is compared
            // case-insensitively with the poster's package.
            if ((sbn.getPackageName().toLowerCase()).equalsIgnoreCase(pacote)) {
                if (block) {
                    Log.d("escutanotif", "Sbn dispensada");
                } else {
                    Log.d("escutanotif", "************************");
                    Log.d("escutanotif", ".when desta notificação: " + String.valueOf(sbn.getNotification().when));
                    Log.d("escutanotif", "PostTime dessa notificação: " + String.valueOf(sbn.getPostTime()));
                    Log.d("escutanotif", "Tempo do sistema: " + String.valueOf(System.currentTimeMillis()));

                    block = true;
                    Log.d("escutanotif", "Segurou");
                    operate(sbn, pacote);
                }
            }
        }
    }


    private void operate(final StatusBarNotification sbn, String pacote) {
        Log.d("escutanotif", "Iniciando operate...");

        NotificationCompat.Action action = null;

        // The service replies only while the "estava_ativo" flag is true; it defaults to false, so
        // nothing is sent until it has been set.
        if (tavaAtivo()) {
            Notification n = sbn.getNotification();
            WhatsAppNotifContent wanc = new WhatsAppNotifContent();
            Bundle info = wanc.getInfo(getBaseContext(), n, sbn);
            if (info != null) {
                // An empty reply text means no rule matched this message, so processing stops and
                // the block is released.
                if (info.getString("resposta", "").equals("")) {
                    remoteInputs.clear();
                    block = false;
                    Log.d("escutanotif", "Soltou. não concluida. sem resposta");
                    return;
                }
                // On API 24 and up the notification's own actions are searched first and the
                // wearable extender actions are the fallback; older versions search only the
                // wearable actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    action = getReplyActionNougat(n, info);
                    if (action == null) {
                        action = getWearableAction(n, info);
                    }
                } else {
                    action = getWearableAction(n, info);
                }

            }

            if (action != null) {
                for (int i = 0; i < action.getRemoteInputs().length; i++) {
                    addRemoteInputResponde(action);
                    Log.d("escutanotif", "Adicionando remote input: " + String.valueOf(i + 1));
                }
                pendingIntent = action.getActionIntent();
            }

            // A send needs at least one collected input, a PendingIntent and the info Bundle;
            // anything missing releases the block without replying.
            if ((remoteInputs.size() > 0) && (pendingIntent != null) && (info != null)) {
                String msg = info.getString("resposta", "");
                String quem = info.getString("quem", "");
                idRegraAtual = info.getInt("id_regra_atual");
                // getInt returns 0 when the key is absent, so 0 is treated as no rule.
                if (idRegraAtual == 0) {
                    remoteInputs.clear();
                    block = false;
                    Log.d("escutanotif", "Soltou, não concluida. sem regra");
                } else {
                    boolean eragrupo = info.getBoolean("era_grupo");

                    // The last sender is read from preferences rather than memory, so repeat
                    // suppression survives a restart of the service.
                    ultimoQuem = misc.getString("ultimo_quem", "");

                    if (msg.equals("")) {
                        block = false;
                        Log.d("escutanotif", "Soltou, não concluida. resposta vazia");
                    } else if (!msg.equals("")) {
                        // Only replies containing "%" go through placeholder substitution.
                        if (msg.contains("%")) {
                            msg = trataResposta(msg, info);
                        }
                        checkSbn = sbn;
                        responde(getBaseContext(), msg, quem, eragrupo);
                    }
                }
            } else {
                Log.d("escutanotif", "Soltou, não concluida. sem remoteInput/PendingIntent");
                block = false;
            }
        } else {
            block = false;
        }
    }

    private void addRemoteInputResponde(final NotificationCompat.Action action) {
        if (action.getRemoteInputs() != null) {
            RemoteInput[] reminputs = action.getRemoteInputs();
            for (int i = 0; i < reminputs.length; ++i) {
                remoteInputs.add(reminputs[i]);
                Log.d("escutanotif", "Adicionando RemoteInput: " + String.valueOf(i));
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void responde(Context context, String msg, String quem, boolean eragrupo) {
        Intent intent = new Intent();
        // na versão free, após 10 respostas envia o aviso de limite atingido
        if (misc.getInt("quantas_respostas", 0) >= 10) {
            msg = (getResources().getString(R.string.pro_necessario_mensagem_limite_atingido)) + "\n" + "\n" + "https://play.google.com/store/apps/details?id=" + this.getPackageName().replace("free", "");
        }
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();

        ArrayList<RemoteInput> inputsToSend = new ArrayList<>();

        lastRuleId = misc.getInt("ult_regra_id", 0);
        for (int i = 0; i < remoteInputs.size(); i++) {
            RemoteInput input = remoteInputs.get(i);
            // Only inputs whose label, trimmed and stripped of zero-width spaces, contains the
            // sender name get the reply. Each is rebuilt with the same result key, label, choices
            // and free-form flag, so the results match what the target app declared.
            if (input.getLabel().toString().trim().replace("\u200b", "").contains(quem)) {//remove o espaço de largura zero
                bundle.putCharSequence(input.getResultKey(), msg);
                RemoteInput.Builder bdr = new RemoteInput.Builder(input.getResultKey());

                bdr.setLabel(input.getLabel());
                bdr.setChoices(input.getChoices());
                bdr.setAllowFreeFormInput(input.getAllowFreeFormInput());
                inputsToSend.add(bdr.build());
            }
        }
        RemoteInput[] inputs = inputsToSend.toArray(new RemoteInput[inputsToSend.size()]);
        Log.d("escutanotif", "Quantos inputs a serem enviados: " + String.valueOf(inputsToSend.size()));
        RemoteInput.addResultsToIntent(inputs, intent, bundle);

        try {
            if (impediuResponderRepetido()) {
                // The delay setting is stored in seconds as a string and must parse as an integer;
                // "30" gives a 30000 ms window.
                int tempo = Integer.parseInt(sharedPref.getString("key_atraso_padrao", "0"));
                // With a delay of 0, the same rule firing for the same sender as the last reply is
                // suppressed with no time limit, until some other rule or sender gets a reply.
                if ((tempo == 0) && (idRegraAtual == lastRuleId) && (ultimoQuem.equalsIgnoreCase(quem))) {
                    Log.d("escutanotif", "Soltou, não concluida. bloqueio sem limite de tempo");
                    block = false;
                    PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
                    inputsToSend.clear();
                    remoteInputs.clear();
                    return;
                } else {
                    if ((idRegraAtual == lastRuleId) && (ultimoQuem.equalsIgnoreCase(quem))) {
                        if (ultimaSbn != null) {
                            // Example: delay 30, last reply to a notification posted at t=100000
                            // ms, new one posted at t=120000: 20000 <= 30000, so it is skipped.
                            if (checkSbn.getPostTime() - ultimaSbn.getPostTime() <= (tempo * 1000)) {
                                Log.d("escutanotif", "Soltou, não concluida. Limite de tempo não alcançado");
                                block = false;
                                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
                                inputsToSend.clear();
                                remoteInputs.clear();
                                return;
                            }
                        } else {
                            // With no earlier reply this session, the last sent notification's
                            // when timestamp, saved on send, against now is used instead.
                            if (System.currentTimeMillis() - misc.getLong("ultimo_when", 0) <= (tempo * 1000)) {
                                Log.d("escutanotif", "Soltou, não concluida. Limite de tempo System não alcançado");
                                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
                                inputsToSend.clear();
                                block = false;
                                remoteInputs.clear();
                                return;
                            }
                        }
                    }
                }
            }

            // Fires the reply action with the fill-in intent that carries the remote input
            // results.
            pendingIntent.send(context, 0, intent);
            remoteInputs.clear();
            inputsToSend.clear();

            // The state is updated only after a successful send, so suppressed or failed attempts
            // never count as the last reply.
            ultimaSbn = checkSbn;

            lastRuleId = idRegraAtual;
            Log.d("escutanotif", "Soltou, concluida.");

            misc.edit().putInt("ult_regra_id", lastRuleId).apply();
            misc.edit().putString("ultimo_quem", quem).apply();
            misc.edit().putLong("ultimo_when", checkSbn.getNotification().when).apply();

            // This counter is the one checked against 10 at the top of this method.
            quantasRespostas = misc.getInt("quantas_respostas", 0);
            misc.edit().putInt("quantas_respostas", quantasRespostas + 1).apply();

            // Group and contact replies are also counted separately, going by the flag from the
            // content Bundle.
            if (eragrupo) {
                quantosGrupos = misc.getInt("quantas_respostas_grupos", 0);
                misc.edit().putInt("quantas_respostas_grupos", quantosGrupos + 1).apply();
            } else {
                quantosContatos = misc.getInt("quantas_respostas_contatos", 0);
                misc.edit().putInt("quantas_respostas_contatos", quantosContatos + 1).apply();
            }
            block = false;
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            remoteInputs.clear();
            block = false;
        }
    }


    /**
     * Returns the first action with a remote input whose label contains the sender name; null if
     * no action matches or no sender is given.
     */
    @Nullable
    private static NotificationCompat.Action getReplyActionNougat(Notification n, Bundle info) {
        for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
            final NotificationCompat.Action action = NotificationCompat.getAction(n, i);
            if (action.getRemoteInputs() != null) {
                for (int j = 0; j < action.getRemoteInputs().length; j++) {
                    final RemoteInput remin = action.getRemoteInputs()[j];
                    if ((info.getString("quem") != null) && (remin.getLabel().toString().contains(info.getString("quem")))) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same label match as the Nougat search, but over the actions the wearable extender exposes.
     */
    @Nullable
    private NotificationCompat.Action getWearableAction(Notification n, Bundle info) {
        NotificationCompat.WearableExtender we = new NotificationCompat.WearableExtender(n);
        for (int i = 0; i < we.getActions().size(); i++) {
            final NotificationCompat.Action action = we.getActions().get(i);
            if (action.getRemoteInputs() != null) {
                for (int j = 0; j < action.getRemoteInputs().length; j++) {
                    final RemoteInput remin = action.getRemoteInputs()[j];
                    if ((info.getString("quem") != null) && (remin.getLabel().toString().contains(info.getString("quem")))) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Substitutes placeholders only when the Bundle has a non-empty reply. %hour% uses the 12-hour
     * field and %hour_of_day% the 24-hour one, so at 15:xx they give 3 and 15; "%hour%" is not a
     * substring of "%hour_of_day%", so the two do not clash.
     */
    private String trataResposta(String msgm, Bundle info) {
        if ((info.getString("resposta") != null) && (!info.getString("resposta").equals(""))) {
            if (msgm.contains("%")) {
                Calendar cal = Calendar.getInstance();
                if (msgm.contains("%year%")) {
                    msgm = msgm.replace("%year%", String.valueOf(cal.get(Calendar.YEAR)));
                }
                if ((msgm.contains("%lon%")) || (msgm.contains("%lat%"))) {
                    msgm = getLocal(msgm);
                }
                if (msgm.contains("%hour%")) {
                    msgm = msgm.replace("%hour%", String.valueOf(cal.get(Calendar.HOUR)));
                }
                if (msgm.contains("%hour_of_day%")) {
                    msgm = msgm.replace("%hour_of_day%", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                }
                if (msgm.contains("%message%")) {
                    msgm = msgm.replace("%message%", info.getString("msg_recebida"));
                }
                if (msgm.contains("%name%")) {
                    msgm = msgm.replace("%name%", info.getString("quem"));
                }
            }
        }
        return msgm;
    }

    /**
     * A coordinate of exactly 0.0 is shown as "[GPS DISABLED]"; the location service is stopped
     * once the text is built.
     */
    public String getLocal(String msg) {
        final PegaLocal pl = new PegaLocal(getBaseContext());
        String templon = String.valueOf(pl.getLongitude());
        String templat = String.valueOf(pl.getLatitude());
        if (templon.equals("0.0")) {
            templon = "[GPS DISABLED]";
        }
        if (templat.equals("0.0")) {
            templat = "[GPS DISABLED]";
        }

        msg = msg.replace("%lon%", templon).replace("%lat%", templat);
        pl.stopSelf();
        return msg;
    }

    /**
     * Repeat suppression defaults to on when the switch has never been set.
     */
    private boolean impediuResponderRepetido() {
        return (getSharedPreferences(getResources().getString(R.string.self_nome_pacote) + "_preferences", Context.MODE_PRIVATE)).getBoolean("key_switch_repet", true);
    }

    private boolean tavaAtivo() {
        return (getSharedPreferences(getResources().getString(R.string.self_nome_pacote), Context.MODE_PRIVATE)).getBoolean("estava_ativo", false);
    }

    /**
     * Any removal, not only the notification being handled, releases the block.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        block = false;
    }
}
