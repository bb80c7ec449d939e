/*
 * Reads and writes rows of the regras table through the shared DataBaseHelper. The constructor
 * opens a writable handle, and each write method reopens it if it has been closed since. Inserts
 * and full updates map Regra getters to column names, while the list read goes by column index, so
 * it depends on the column order in the CREATE TABLE. Rows are found by _id, with the id passed as
 * a string argument to "_id = ?".
 */
package com.alrevex.freechatautowpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class BDOperator {
    private SQLiteDatabase sqldb;
    private DataBaseHelper dbh;


    public BDOperator(Context c) {
        dbh = DataBaseHelper.getInstance(c);
        sqldb = dbh.getWritableDatabase();

    }

    /**
     * The handle comes from the singleton helper, so closing it here closes the one connection
     * that other BDOperator instances also hold; their write methods reopen it through their
     * isOpen checks.
     */
    public void close() {
        if (sqldb.isOpen()) {
            sqldb.close();
        }
    }

    /**
     * Closes this instance's handle and returns a new BDOperator, so the caller must keep the
     * returned object.
     */
    public BDOperator open(Context c) {
        if (sqldb.isOpen()) {
            sqldb.close();
        }
        return new BDOperator(c);
    }

    /**
     * _id is not supplied, so AUTOINCREMENT assigns it; ordem_id is never set and stays null.
     * insert reports failure by returning -1, which is ignored here.
     */
    public void inserirRegra(Regra regra) {
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        ContentValues contents = new ContentValues();
        contents.put("mensagem_recebida", regra.getMsgReceb());
        contents.put("mensagem_resposta", regra.getResposta());
        contents.put("grupo_ou_contatos", regra.getGrConDois());
        contents.put("contatos", regra.getQuaisContatosResp());
        contents.put("contatos_ignorados", regra.getContatosIgnor());
        contents.put("atraso_resposta", regra.getTempoAtraso());
        contents.put("tipo_match", regra.getTipoMatch());

        contents.put("multiplas_respostas", regra.getTipoResposta());
        contents.put("horas_especificas", regra.isHorasEspecif());
        contents.put("monday", regra.getQhrsSegunda());
        contents.put("tuesday", regra.getQhrsTerca());
        contents.put("wednesday", regra.getQhrsQuarta());
        contents.put("thursday", regra.getQhrsQuinta());
        contents.put("friday", regra.getQhrsSexta());
        contents.put("saturday", regra.getQhrsSabado());
        contents.put("sunday", regra.getQhrsDomingo());
        contents.put("ativado", regra.isRegraAtiva());


        // Inserting Row
        sqldb.insert("regras", null, contents);
    }

    /**
     * Reads through the context's readable database instead of sqldb. An empty table makes
     * moveToFirst false and yields an empty list.
     */
    public ArrayList<Regra> getListaRegras(Context context) {
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        SQLiteDatabase db = DataBaseHelper.getInstance(context).getReadableDatabase();

        // Select All Query
        String selectQuery = "SELECT  * FROM regras";

        Cursor c = db.rawQuery(selectQuery, null);
        ArrayList<Regra> regras = new ArrayList<Regra>();
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Regra regra = new Regra();
                // Indices follow the CREATE TABLE order: 0 _id, 2 mensagem_recebida, 3
                // mensagem_resposta, 4 grupo_ou_contatos, 5 contatos, 6 contatos_ignorados, 8
                // tipo_match, 18 ativado. Reordering the columns shifts every one of these.
                regra.setId(c.getInt(0));
                regra.setMsgReceb(c.getString(2));
                regra.setResposta(c.getString(3));
                regra.setGrConDois(c.getString(4));
                regra.setQuaisContatosResp(c.getString(5));
                regra.setContatosIgnor(c.getString(6));
                regra.setTipoMatch(c.getString(8));
                // Any value other than 1 becomes inactive; a NULL ativado reads as 0 through
                // getInt.
                if (c.getInt(18) == 1) {
                    regra.setRegraAtiva(1);
                } else {
                    regra.setRegraAtiva(0);
                }
                regras.add(regra);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return regras;
    }

    /**
     * Rewrites every column except _id and ordem_id on the row with the rule's id. If no row has
     * that id, nothing changes and nothing signals it.
     */
    public void atualizarRegra(Regra regra) {
        ContentValues contents = new ContentValues();
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        contents.put("mensagem_recebida", regra.getMsgReceb());
        contents.put("mensagem_resposta", regra.getResposta());
        contents.put("grupo_ou_contatos", regra.getGrConDois());
        contents.put("contatos", regra.getQuaisContatosResp());
        contents.put("contatos_ignorados", regra.getContatosIgnor());
        contents.put("atraso_resposta", regra.getTempoAtraso());
        contents.put("tipo_match", regra.getTipoMatch());
        contents.put("multiplas_respostas", regra.getTipoResposta());
        contents.put("horas_especificas", regra.isHorasEspecif());
        contents.put("monday", regra.getQhrsSegunda());
        contents.put("tuesday", regra.getQhrsTerca());
        contents.put("wednesday", regra.getQhrsQuarta());
        contents.put("thursday", regra.getQhrsQuinta());
        contents.put("friday", regra.getQhrsSexta());
        contents.put("saturday", regra.getQhrsSabado());
        contents.put("sunday", regra.getQhrsDomingo());
        contents.put("ativado", regra.isRegraAtiva());
        sqldb.update("regras", contents, "_id = ?", new String[]{regra.getId() + ""});
    }

    /**
     * Changes only the ativado column, which is what the list's switch uses.
     */
    public void atualizarRegra(int id, int ativo) {
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        ContentValues contents = new ContentValues();
        contents.put("ativado", ativo);
        sqldb.update("regras", contents, "_id = ?", new String[]{id + ""});
    }

    // Deleting single Regra
    public void deletarRegra(Regra regra) {
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        sqldb.delete("regras", "_id = ?",
                new String[]{regra.getId() + ""});
    }

    /**
     * Same delete as the Regra overload but takes the raw id; an unknown id deletes zero rows.
     */
    public void deletarRegra(int id) {
        if (!sqldb.isOpen()) {
            sqldb = dbh.getWritableDatabase();
        }
        sqldb.delete("regras", "_id = ?",
                new String[]{id + ""});
    }

}
