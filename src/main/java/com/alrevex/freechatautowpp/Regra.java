/*
 * Holds one auto-reply rule as a plain mutable bean with no logic of its own. WhatsAppNotifContent
 * reads these fields to decide whether an incoming notification gets an answer and which text to
 * send. It checks the active flag, the group/contact scope and the contact lists before it looks
 * at the match type and the pattern.
 */
package com.alrevex.freechatautowpp;

public class Regra {

    private String tipoResposta;
    /**
     * WhatsAppNotifContent recognises "normal" (whole text, case-insensitive), "padrao_simples"
     * (with * wildcards and // alternatives) and "padrao_avancado" (a Java regex); any other value
     * never matches.
     */
    private String tipoMatch;
    private int id; //id na tabela no banco de dados
    private int ordem; //ordem da regra na lista
    /**
     * For "normal" rules, the exact value "*" is handled apart: such rules are tried only after
     * every other rule has failed to match.
     */
    private String msgReceb; //mensagem que ao ser recebida faz com que seja enviada a resposta
    private String resposta; //resposta que será enviada para mensagem recebida
    /**
     * Compared with "c" (skip group notifications) and "g" (skip contact notifications); any other
     * value lets the rule apply to both.
     */
    private String grConDois; //se a regra é para grupos, para contatos, ou para ambos
    /**
     * Comma-separated names compared with the sender ignoring case; when this is non-empty,
     * contatosIgnor is not consulted at all.
     */
    private String quaisContatosResp; //se a regra é para contatos, quais?
    /**
     * Comma-separated names to skip, used only when quaisContatosResp is null or empty.
     */
    private String contatosIgnor; //se a regra é para todos mas ignora alguns contatos?
    private String tempoAtraso;
    private int horasEspecif;
    private String
            qhrsSegunda,
            qhrsTerca,
            qhrsQuarta,
            qhrsQuinta,
            qhrsSexta,
            qhrsSabado,
            qhrsDomingo;

    /**
     * Zero disables the rule; any other value counts as active in the matching loops.
     */
    private int regraAtiva; // a regra está sendo utilizada?

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }

    public String getMsgReceb() {
        return msgReceb;
    }

    public void setMsgReceb(String msgReceb) {
        this.msgReceb = msgReceb;
    }

    public String getResposta() {
        return resposta;
    }

    public void setResposta(String resposta) {
        this.resposta = resposta;
    }

    public String getGrConDois() {
        return grConDois;
    }

    public void setGrConDois(String grConDois) {
        this.grConDois = grConDois;
    }

    public String getQuaisContatosResp() {
        return quaisContatosResp;
    }

    public void setQuaisContatosResp(String quaisContatosResp) {
        this.quaisContatosResp = quaisContatosResp;
    }

    public String getContatosIgnor() {
        return contatosIgnor;
    }

    public void setContatosIgnor(String contatosIgnor) {
        this.contatosIgnor = contatosIgnor;
    }

    public String getTempoAtraso() {
        return tempoAtraso;
    }

    public void setTempoAtraso(String tempoAtraso) {
        this.tempoAtraso = tempoAtraso;
    }

    public String getTipoMatch() {
        return tipoMatch;
    }

    public void setTipoMatch(String tipoMatch) {
        this.tipoMatch = tipoMatch;
    }

    public String getTipoResposta() {
        return tipoResposta;
    }

    public void setTipoResposta(String tipoResposta) {
        this.tipoResposta = tipoResposta;
    }

    public int isHorasEspecif() {
        return horasEspecif;
    }

    public void setHorasEspecif(int horasEspecif) {
        this.horasEspecif = horasEspecif;
    }

    public String getQhrsSegunda() {
        return qhrsSegunda;
    }

    public void setQhrsSegunda(String qhrsSegunda) {
        this.qhrsSegunda = qhrsSegunda;
    }

    public String getQhrsTerca() {
        return qhrsTerca;
    }

    public void setQhrsTerca(String qhrsTerca) {
        this.qhrsTerca = qhrsTerca;
    }

    public String getQhrsQuarta() {
        return qhrsQuarta;
    }

    public void setQhrsQuarta(String qhrsQuarta) {
        this.qhrsQuarta = qhrsQuarta;
    }

    public String getQhrsQuinta() {
        return qhrsQuinta;
    }

    public void setQhrsQuinta(String qhrsQuinta) {
        this.qhrsQuinta = qhrsQuinta;
    }

    public String getQhrsSexta() {
        return qhrsSexta;
    }

    public void setQhrsSexta(String qhrsSexta) {
        this.qhrsSexta = qhrsSexta;
    }

    public String getQhrsSabado() {
        return qhrsSabado;
    }

    public void setQhrsSabado(String qhrsSabado) {
        this.qhrsSabado = qhrsSabado;
    }

    public String getQhrsDomingo() {
        return qhrsDomingo;
    }

    public void setQhrsDomingo(String qhrsDomingo) {
        this.qhrsDomingo = qhrsDomingo;
    }

    /**
     * Returns the raw int rather than a boolean, so callers compare it against zero.
     */
    public int isRegraAtiva() {
        return regraAtiva;
    }

    public void setRegraAtiva(int regraAtiva) {
        this.regraAtiva = regraAtiva;
    }
}
