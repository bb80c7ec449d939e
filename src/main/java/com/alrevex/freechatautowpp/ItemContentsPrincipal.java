/*
 * Holds one row of the main rule list: the incoming text to match, the reply text, an int enabled
 * flag and the rule id. It is filled either value by value or from a Regra's getters. isAtivado
 * returns that int as stored, not a boolean.
 */
package com.alrevex.freechatautowpp;

//Item Contents - ver item de cada elemento no grade
public class ItemContentsPrincipal {

    private String msgAReceber;
    private String msgAEnviar;
    private int ativado;
    private int id;

    public ItemContentsPrincipal(String msgAReceber, String msgAEnviar, int ativado, int id) {
        this.msgAReceber = msgAReceber;
        this.msgAEnviar = msgAEnviar;
        this.ativado = ativado;
        this.id = id;
    }

    /**
     * Copies the four values the list shows and keeps no reference to the rule, so later changes
     * to that Regra don't appear here.
     */
    public ItemContentsPrincipal(Regra regra){

        this.msgAReceber = regra.getMsgReceb();
        this.msgAEnviar = regra.getResposta();
        this.ativado = regra.isRegraAtiva();
        this.id = regra.getId();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgAReceber() {
        return msgAReceber;
    }

    public void setMsgAReceber(String msgAReceber) {
        this.msgAReceber = msgAReceber;
    }

    public String getMsgAEnviar() {
        return msgAEnviar;
    }

    public void setMsgAEnviar(String msgAEnviar) {
        this.msgAEnviar = msgAEnviar;
    }

    public int isAtivado() {
        return ativado;
    }

    public void setAtivado(int ativado) {
        this.ativado = ativado;
    }
}
