/*
 * Turns a posted messaging notification into a Bundle that says who wrote what and, when a stored
 * rule applies, which reply to send. getInfo reads the notification extras and works out the
 * sender and, through isGroup, whether the chat is a group. It then scans the rules from
 * BDOperator in list order and stops at the first match, holding back "normal" rules whose text is
 * "*" for a second pass. putResposta adds the reply keys. The result is null when the notification
 * is ignored, or a Bundle that carries reply keys only if a rule matched.
 */
package com.alrevex.freechatautowpp;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WhatsAppNotifContent {

    /**
     * Returns null when android.text is a SpannableString, when the title equals the posting app's
     * label, when a summary is present that does not start with "1 ", or when the notification is
     * too old. Otherwise it returns a Bundle with quem and msg_recebida, plus resposta,
     * id_regra_atual and era_grupo when a rule matched. If the extras are null, the fresh empty
     * Bundle is returned.
     */
    public Bundle getInfo(Context c, Notification n, StatusBarNotification sbn) {

        Bundle bundle = n.extras,
                info = new Bundle();

        // Keeps its initial value if the label lookup fails; the label is compared with the title
        // further down to drop notifications titled with the app's own name.
        String nomeDoApp = "";
        final String pacote = sbn.getPackageName();
        final PackageManager pm = c.getPackageManager();
        try {
            nomeDoApp = pm.getApplicationLabel(pm.getApplicationInfo(pacote, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (bundle != null) {

            try {

                String titulo = bundle.getString("android.title");

                String texto = null,
                        summaryText = null,
                        bigText = null,
                        conversationTitle = null,
                        tickerText = null;

                String quem = "",
                        msgReceb = "";

                if (bundle.get("android.text") instanceof SpannableString) {

                    // A SpannableString in android.text makes the whole notification ignored, and
                    // none of the other extras are read.
                    info = null;

                } else {

                    texto = bundle.getString("android.text");
                    // These three reads keep no result; only the fields assigned around them feed
                    // the logic below.
                    bundle.getString("android.subText");
                    bundle.getCharSequenceArray("android.textLines");
                    bundle.getString("android.infoText");
                    summaryText = bundle.getString("android.summaryText");
                    conversationTitle = bundle.getString("android.conversationTitle");
                    // bigText may arrive as a SpannableString, which is converted with toString;
                    // otherwise the CharSequence is cast straight to String.
                    bigText = bundle.get("android.bigText") instanceof SpannableString ? bundle.get("android.bigText").toString() : (String) bundle.getCharSequence("android.bigText");
                    tickerText = bundle.getString("android.tickerText");

                    // quem enviou
                    quem = titulo;

                    // The expanded text stands in for the message only when the short text is
                    // missing.
                    if (bigText != null) {
                        if (texto == null) {
                            texto = bigText;
                        }
                    }

                    // é grupo ou não
                    // grupo --> titulo = Nome do grupo
                    // não grupo --> titulo = Nome-da-pessoa:
                    if (quem.contains(":") && !isGroup(titulo)) {

                            // Only titles that contain a colon and that isGroup rejects reach
                            // here. On Android N and later that means a title ending in ":";
                            // before N it means any title without "@". Zero-width spaces (U+200B)
                            // are stripped so the trailing-colon test sees the real last
                            // character.
                            titulo = quem.replace("\u200B", "");
                            quem = titulo.trim();

                        // se não for grupo, terminar com : e tiver o conversation title, usar o conversation title.
                        if (!isGroup(quem) && String.valueOf(quem.trim().charAt(quem.length() - 1)).equals(":")) {
                            // For such a title, the conversation title, when present, replaces it
                            // as the sender name. Words from the first one starting with "("
                            // onward are dropped, so "Sales (2 messages)" becomes "Sales".
                            if (conversationTitle != null) {
                                quem = conversationTitle;
                                quem = quem.trim();
                                if (quem.contains("(")) {
                                    // Splitting on single spaces keeps each word; the rebuild
                                    // joins the kept words with a space after each, and the final
                                    // trim removes the last one.
                                    String temp[] = quem.split(" ");
                                    ArrayList<String> tempdois = new ArrayList<>();
                                    for (int x = 0; x < temp.length; x++) {
                                        if (!temp[x].trim().startsWith("(")) {
                                            tempdois.add(temp[x]);
                                        } else {
                                            break;
                                        }
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    for (int z = 0; z < tempdois.size(); z++) {
                                        sb.append(tempdois.get(z) + " ");
                                    }
                                    quem = sb.toString();
                                    quem = quem.trim();
                                }
                            }
                        }
                    }

                    // && binds before ||, so processing goes on when both ticker and summary are
                    // null, or when the summary starts with "1 "; every other case sets info to
                    // null.
                    if (tickerText == null && summaryText == null || summaryText != null && summaryText.trim().startsWith("1 ")) {

                        // se for mensagem do próprio aplicativo, ignorar.
                        if (titulo.equals(nomeDoApp)) { // só vai entrar nesse if se o titulo for igual ao nome do app...
                            // Notifications titled with the posting app's own label are dropped
                            // instead of answered.
                            info = null;
                        } else {

                            // Null when neither android.text nor android.bigText was set; a later
                            // rule comparison then throws into the catch below.
                            msgReceb = texto;

                            // se for grupo, extrair do título quem enviou...
                            if (isGroup(titulo)) {
                                // For groups, the sender is pulled out of the title. With "@", the
                                // text between the first and second "@" is kept, so "Bob @ Sales"
                                // gives "Sales". Then, with ":", the text before the first ":" is
                                // kept and words from the first "(" on are removed, so "Bob
                                // (work): hi" gives "Bob".
                                quem = quem.trim();
                                if (quem.contains("@")) {
                                    String[] arrQuem = quem.replace("\u200B", "").split("@");
                                    if (arrQuem.length > 1) {
                                        quem = arrQuem[1].trim();
                                    }
                                }
                                if (quem.contains(":")) {
                                    String[] arrQuem = quem.replace("\u200B", "").trim().split(":");
                                    if (arrQuem.length > 1) {
                                        quem = arrQuem[0].trim();
                                        if (quem.contains("(")) {
                                            String temp[] = quem.split(" ");
                                            ArrayList<String> tempdois = new ArrayList<>();
                                            for (int x = 0; x < temp.length; x++) {
                                                if (!temp[x].trim().startsWith("(")) {
                                                    tempdois.add(temp[x]);
                                                } else {
                                                    break;
                                                }
                                            }
                                            StringBuilder sb = new StringBuilder();
                                            for (int z = 0; z < tempdois.size(); z++) {
                                                sb.append(tempdois.get(z) + " ");
                                            }
                                            quem = sb.toString().trim();
                                        }
                                    }
                                }
                            }

                            // Written before the age check and the rule scan, so a Bundle that
                            // gets through the scan without a match still carries these two keys.
                            info.putString("quem", quem);
                            info.putString("msg_recebida", msgReceb);

                            Log.d("wanc_conteudo", "Titulo: " + titulo);
                            Log.d("wanc_conteudo", "Quem será respondido caso alguma regra dê match: " + quem);
                            Log.d("wanc_conteudo", "O que falou: " + msgReceb);
                            Log.d("wanc_conteudo", "É grupo: " + isGroup(titulo));

                            // Only notifications whose when timestamp is under 363000 ms old (just
                            // over six minutes) are matched; older ones set info to null. The post
                            // time is only logged and takes no part in the decision.
                            if ((System.currentTimeMillis() - sbn.getNotification().when) < 363000) {

                                Log.d("wanc_init", "Pode ser respondida, tempo: " + String.valueOf(System.currentTimeMillis() - sbn.getNotification().when));
                                Log.d("wanc_init", "Comparar : " + String.valueOf(System.currentTimeMillis() - sbn.getPostTime()));


                                BDOperator bd = new BDOperator(c);
                                ArrayList<Regra> asRegrasAsterisco = new ArrayList<>();

                                // Rules are scanned in the order the list comes back from
                                // BDOperator; the first one that applies and matches returns at
                                // once.
                                ArrayList<Regra> todasAsRegras = bd.getListaRegras(c);

                                if (todasAsRegras.size() > 0) {
                                    for (int i = 0; i < todasAsRegras.size(); i++) {
                                        Regra regra = todasAsRegras.get(i);
                                        try {
                                            // se regra estiver desativada, nem entrar...
                                            if (regra.isRegraAtiva() != 0) {
                                                // se a regra for para grupo ou contatos apenas, então comparar...
                                                if ((regra.getGrConDois().equals("c") && isGroup(titulo)) || (regra.getGrConDois().equals("g") && !isGroup(titulo))) {
                                                    // With grConDois "c" group chats are skipped, and
                                                    // with "g" contact chats are skipped; any other
                                                    // value lets the rule through for both.
                                                    continue;
                                                } else {
                                                    // checklist
                                                    // as regras já foram verificadas se são para grupos ou pra contatos...agora tem que verificar se é pra todos
                                                    // pra alguns ou exceto alguns, porque isso vai definir se a pessoa que enviou vai ou não ser respondida

                                                    if (regra.getQuaisContatosResp() != null && !regra.getQuaisContatosResp().equals("")) {

                                                        // quais contatos essa regra é para (aqui é pra alguns, pq checou que não é pra todos)
                                                        boolean foiPessoaDaLista = false;

                                                        // A non-empty allow list takes precedence, so the
                                                        // ignore list is then never checked. Entries are
                                                        // split on commas, trimmed and compared with quem
                                                        // ignoring case, so "Bob, Sales" accepts a sender
                                                        // "sales".
                                                        String qcr = regra.getQuaisContatosResp().trim();

                                                        // The comma split and the single-name branch give
                                                        // the same result for one name: the whole trimmed
                                                        // text must equal quem, ignoring case.
                                                        if (regra.getQuaisContatosResp().contains(",")) {
                                                            String[] eachQcr = qcr.split(",");

                                                            for (int indice = 0; indice < eachQcr.length; indice++) {
                                                                if (eachQcr[indice].trim().equalsIgnoreCase(quem)) {
                                                                    foiPessoaDaLista = true;
                                                                    break;
                                                                } else {
                                                                    foiPessoaDaLista = false;
                                                                }
                                                            }
                                                        } else {
                                                            foiPessoaDaLista = qcr.equalsIgnoreCase(quem);
                                                        }

                                                        if (foiPessoaDaLista) {
                                                        } else {
                                                            continue;
                                                        }
                                                    } else if (regra.getContatosIgnor() != null && !regra.getContatosIgnor().equals("")) {

                                                        // agora verifica se está na lista exceto...
                                                        boolean foiPessoaDaLista = false;

                                                        // With no allow list, a non-empty ignore list skips
                                                        // the rule for any sender it names, using the same
                                                        // comma split, trim and case-insensitive comparison.
                                                        String ci = regra.getContatosIgnor().trim();

                                                        if (regra.getContatosIgnor().contains(",")) {
                                                            String[] eachCi = ci.split(",");
                                                            for (int indice = 0; indice < eachCi.length; indice++) {
                                                                if (eachCi[indice].trim().equalsIgnoreCase(quem)) {
                                                                    foiPessoaDaLista = true;
                                                                    break;
                                                                } else {
                                                                    foiPessoaDaLista = false;
                                                                }
                                                            }
                                                        } else {
                                                            if (!ci.equalsIgnoreCase(quem)) {
                                                                foiPessoaDaLista = false;
                                                            } else {
                                                                foiPessoaDaLista = true;
                                                            }
                                                        }

                                                        if (foiPessoaDaLista) {
                                                            continue;
                                                        }
                                                    }
                                                    // só vai chegar a esse ponto, se a regra for para todos ou alguns, ou se for para todos menos alguns e quem
                                                    // enviou não está na lista de exceção...
                                                    // Agora então, testar matches...

                                                    // assim, para tipo de match normal, só tem uma comparação...
                                                    if (regra.getTipoMatch().equals("normal")) {

                                                        // deixar regras asteriscos pro final...
                                                        if (regra.getMsgReceb().equals("*")) {
                                                            // A normal rule whose text is exactly "*" is set
                                                            // aside for the second pass instead of matched, so
                                                            // catch-all replies fire only after every specific
                                                            // rule has failed.
                                                            asRegrasAsterisco.add(regra);
                                                            continue;
                                                        } else {
                                                            // Normal match: the whole message against the rule
                                                            // text, both trimmed, ignoring case.
                                                            if (msgReceb.trim().equalsIgnoreCase(regra.getMsgReceb().trim())) {
                                                                // MATCH, ENVIAR, HORA DE PARAR O CÓDIGO.
                                                                putResposta(info, regra, titulo);
                                                                return info;
                                                            }
                                                        }
                                                    } else if (regra.getTipoMatch().equals("padrao_simples")) {

                                                        String comparaRegra = regra.getMsgReceb();
                                                        comparaRegra = comparaRegra.trim();
                                                        // The message is split with this regex and each
                                                        // piece is compared in turn; a message the pattern
                                                        // does not hit gives a single piece holding the
                                                        // whole text.
                                                        String[] comparaReceb = msgReceb.split("(\\\\w)(\\\\s+)([\\\\.,])");

                                                        for (int j = 0; j < comparaReceb.length; j++) {

                                                            // verificar se tem // na regra; se tem, dividir e comparar cada parte da mensagem com cada parte da regra,
                                                            // se não tem, comparar direto.
                                                            if (comparaRegra.contains("//")) {

                                                                // A rule containing "//" lists alternatives, and any
                                                                // alternative that matches any piece fires the rule.
                                                                String[] comparaRegraEach = comparaRegra.split("//");
                                                                for (int k = 0; k < comparaRegraEach.length; k++) {
                                                                    // verificar se tem *, pra então fazer a comparação.
                                                                    if (comparaRegraEach[k].contains("*")) {
                                                                        // "*" becomes ".*" and the alternative must match
                                                                        // the whole piece, case-sensitive and untrimmed. So
                                                                        // "oi*" fits "oi tudo bem" but not " oi" with a
                                                                        // leading space. Other regex characters in the rule
                                                                        // keep their regex meaning.
                                                                        Pattern p = Pattern.compile(comparaRegraEach[k].replace("*", ".*"));
                                                                        Matcher m = p.matcher(comparaReceb[j]);
                                                                        if (m.matches()) {
                                                                            putResposta(info, regra, titulo);
                                                                            return info;
                                                                        }
                                                                    } else {
                                                                        // Without "*", the trimmed alternative and the
                                                                        // trimmed piece must be exactly equal, case
                                                                        // included.
                                                                        if (comparaRegraEach[k].trim().equals(comparaReceb[j].trim())) {
                                                                            putResposta(info, regra, titulo);
                                                                            return info;
                                                                        }
                                                                    }
                                                                }

                                                            } else {
                                                                // Without "//", the raw stored rule text is used
                                                                // rather than the trimmed comparaRegra. With "*" it
                                                                // is turned into a regex as above; otherwise it must
                                                                // equal the trimmed piece exactly, so spaces around
                                                                // the stored rule prevent a match.
                                                                if(regra.getMsgReceb().contains("*")) {
                                                                    Pattern p = Pattern.compile(regra.getMsgReceb().replace("*", ".*"));
                                                                    Matcher m = p.matcher(comparaReceb[j]);
                                                                    if (m.matches()) {
                                                                        putResposta(info, regra, titulo);
                                                                        return info;
                                                                    }
                                                                }else{
                                                                    if (regra.getMsgReceb().equals(comparaReceb[j].trim())) {
                                                                        putResposta(info, regra, titulo);
                                                                        return info;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (regra.getTipoMatch().equals("padrao_avancado")) {
                                                        // Advanced match: the stored text is compiled as a
                                                        // Java regex and must match the entire message,
                                                        // case-sensitive. A syntax error skips just this
                                                        // rule.
                                                        Pattern p = Pattern.compile(regra.getMsgReceb());
                                                        Matcher m = p.matcher(msgReceb);
                                                        if (m.matches()) {
                                                            putResposta(info, regra, titulo);
                                                            return info;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (PatternSyntaxException e) {
                                            // A pattern that does not compile skips only this rule.
                                            Log.w("wanc", "Padrão inválido na regra " + regra.getId());
                                        }
                                    }

                                    // Second pass over the held-back "*" rules, in the same order;
                                    // any of them that applies to the sender answers every
                                    // message.
                                    if (asRegrasAsterisco.size() > 0) {
                                        for (int i = 0; i < asRegrasAsterisco.size(); i++) {

                                            Regra regra = asRegrasAsterisco.get(i);
                                            // se regra estiver desativada, nem entrar...
                                            if (regra.isRegraAtiva() != 0) {
                                                // se a regra for para grupo ou contatos apenas, então comparar...
                                                if ((regra.getGrConDois().equals("c") && isGroup(titulo)) || (regra.getGrConDois().equals("g") && !isGroup(titulo))) {
                                                    // The active and group checks repeat the first pass,
                                                    // which these rules already passed before being held
                                                    // back.
                                                    continue;
                                                } else {
                                                    // checklist
                                                    // as regras já foram verificadas se são para grupos ou pra contatos...agora tem que verificar se é pra todos
                                                    // pra alguns ou exceto alguns, porque isso vai definir se a pessoa que enviou vai ou não ser respondida

                                                    if (regra.getQuaisContatosResp() != null && !regra.getQuaisContatosResp().equals("")) {
                                                        // quais contatos essa regra é para (aqui é pra alguns, pq checou que não é pra todos)
                                                        boolean foiPessoaDaLista = false;

                                                        // Here list membership decides directly: a sender
                                                        // named in the allow list gets the reply, and one
                                                        // missing from it moves on to the next held-back
                                                        // rule.
                                                        String qcr = regra.getQuaisContatosResp().trim();
                                                        String eachQcr[] = qcr.split(",");

                                                        for (int indice = 0; indice < eachQcr.length; indice++) {
                                                            if (eachQcr[indice].trim().equalsIgnoreCase(quem)) {
                                                                foiPessoaDaLista = true;
                                                                break;
                                                            } else {
                                                                foiPessoaDaLista = false;
                                                            }
                                                        }
                                                        if (foiPessoaDaLista) {
                                                            putResposta(info, regra, titulo);
                                                            return info;
                                                        } else {
                                                            continue;
                                                        }

                                                    } else if (regra.getContatosIgnor() != null && !regra.getContatosIgnor().equals("")) {

                                                        // agora verifica se está na lista exceto...
                                                        boolean foiPessoaDaLista = false;

                                                        // With an ignore list, any sender it does not name
                                                        // is answered, and a named sender moves on to the
                                                        // next held-back rule.
                                                        String ci = regra.getContatosIgnor().trim();

                                                        if (regra.getContatosIgnor().contains(",")) {
                                                            String[] eachCi = ci.split(",");
                                                            for (int indice = 0; indice < eachCi.length; indice++) {
                                                                if (eachCi[indice].trim().equalsIgnoreCase(quem)) {
                                                                    foiPessoaDaLista = true;
                                                                    break;
                                                                } else {
                                                                    foiPessoaDaLista = false;
                                                                }
                                                            }
                                                        } else {
                                                            if (!ci.equalsIgnoreCase(quem)) {
                                                                foiPessoaDaLista = false;
                                                            } else {
                                                                foiPessoaDaLista = true;
                                                            }
                                                        }
                                                        if (!foiPessoaDaLista) {
                                                            putResposta(info, regra, titulo);
                                                            return info;
                                                        }
                                                    } else {
                                                        // With neither list set, the rule answers everyone.
                                                        putResposta(info, regra, titulo);
                                                        return info;
                                                    }

                                                }
                                            }
                                        }
                                    }

                                }

                            } else {
                                Log.d("wanc_init", "Não vai ser respondida, tempo: " + String.valueOf(System.currentTimeMillis() - sbn.getNotification().when));
                                Log.d("wanc_init", "Comparar : " + String.valueOf(System.currentTimeMillis() - sbn.getPostTime()));

                                info = null;
                            }


                        }
                    } else {
                        info = null;
                    }

                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, and info keeps whatever it held at that
                // moment, so the result can be a Bundle with quem and msg_recebida but no
                // resposta.
                Log.w("wanc", "Erro ao comparar conteúdo da mensagem com a regra");
                e.printStackTrace();
            }


        }
        return info;
    }

    /**
     * Adds the reply text, the matching rule's id and whether the title denotes a group to the
     * same Bundle it returns; the callers here ignore the return value and return info themselves.
     */
    private Bundle putResposta(Bundle info, Regra regra, String titulo) {

        info.putString("resposta", regra.getResposta());
        info.putInt("id_regra_atual", regra.getId());
        info.putBoolean("era_grupo", isGroup(titulo));

        return info;
    }

    /**
     * Decides from the title alone, and any "@" means group. Otherwise zero-width spaces are
     * removed and, on Android N and later, a title with a colon that does not end in ":" is a
     * group: "Sales: Bob" is a group and "Bob:" is not. Before N, every title without "@" counts
     * as a contact.
     */
    private boolean isGroup(String titulo) {
        boolean grupo = true;
        if (titulo.contains("@")) {
            grupo = true;
        } else {
            grupo = false;
            String t = titulo.replace("\u200B", "");
            t = t.trim();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!t.contains(":")) {
                    grupo = false;
                } else {
                    if (t.endsWith(":")) {
                        grupo = false;
                    } else {
                        grupo = true;
                    }
                }
            }
        }
        return grupo;
    }

}
