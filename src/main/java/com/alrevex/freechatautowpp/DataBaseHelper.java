/*
 * Opens the local "Regras.db" database at schema version 6 through a single shared instance.
 * onCreate builds the regras and contatos tables on first open. onUpgrade is empty, so a database
 * already installed at a lower version keeps its existing tables after the version is raised.
 * getInstance keeps the application context, so the shared helper does not hold on to whatever
 * activity first asked for it.
 */
package com.alrevex.freechatautowpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static String DB_PATH = "";
    private static String DB_NAME = "Regras.db";
    private final Context context;
    private SQLiteDatabase regras;
    private static DataBaseHelper mInstance = null;

    /**
     * The first caller's context creates the instance; later calls return it and ignore their own
     * context.
     */
    public static DataBaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DataBaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }


    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 6);
        // The static DB_PATH is set only here, so checkDatabase builds a usable path only after an
        // instance exists; before that the path is just the file name.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        this.context = context;
    }

    // Verifica existência do banco de dados
    public void checkDatabase() {

        // Opens the file read-write only to test that it exists and closes it at once. A missing
        // file throws SQLiteException, which is swallowed, and the caller gets no result either
        // way.
        SQLiteDatabase checkDB = null;
        String myPath = DB_PATH + DB_NAME;
        try {
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // o DB ainda não existe
        }
        //se o DB existir checkDB será diferente de null .
        if (checkDB != null) {
            checkDB.close();
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here sets the cursor indices BDOperator reads by, for example ativado at
        // index 18.
        db.execSQL(
                "CREATE TABLE regras (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "ordem_id TEXT," +
                        "mensagem_recebida TEXT," +
                        "mensagem_resposta TEXT," +
                        "grupo_ou_contatos TEXT," +
                        "contatos TEXT," +
                        "contatos_ignorados TEXT," +
                        "atraso_resposta TEXT," +
                        "tipo_match TEXT," +
                        "multiplas_respostas TEXT," +
                        "horas_especificas INTEGER," +
                        "monday TEXT," +
                        "tuesday TEXT," +
                        "wednesday TEXT," +
                        "thursday TEXT," +
                        "friday TEXT," +
                        "saturday TEXT," +
                        "sunday TEXT," +
                        "ativado INTEGER" +
                        ")");

        // Second table, holding a contact name and a received-message count.
        db.execSQL("CREATE TABLE contatos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "nome_contato TEXT," +
                "qntd_mensagens_recebidas INTEGER" +
                ")");


    }

    /**
     * Left empty, so raising the version number alters no existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
