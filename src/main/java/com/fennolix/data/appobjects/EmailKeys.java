/*
 * Stores certificate bytes per lower-cased email address, together with a validity window.
 * updateKey replaces the stored row for an address. hasCert and getkey count a row only if
 * ValidFrom is before, and ValidTo after, the current time in epoch milliseconds. clear removes
 * every row.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_EmailKeys;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EmailKeys extends ND_EmailKeys {
    @Override
    public DBBase newInstance() {
        return new EmailKeys();
    }

    public static void updateKey(SQLiteDatabase db,String email, byte[] s, boolean bValid, Date from, Date to) {

        EmailKeys ekeys = new EmailKeys();

        // Deleting first means the address keeps only the row saved next. The email must be
        // non-null, because toLowerCase is called on it.
        ekeys.deleteWhere(db,"Email=?",new String[]{email.toLowerCase()},null);

        ekeys.Email = email.toLowerCase();
        ekeys.Certificates = s;
        ekeys.IsValid = bValid;
        ekeys.LastUpdate = new Date();
        ekeys.ValidFrom = from;
        ekeys.ValidTo = to;

        ekeys.save(db,null);

        CallLogger.Log("saving Cert for " + email +" valid from " + from + " to " + to);
    }
    
    public static boolean hasCert(SQLiteDatabase db,String email) {
    	
    	EmailKeys ek = new EmailKeys();
        long dtNow = Calendar.getInstance().getTimeInMillis();
        // quotes are doubled so the address stays a single SQL literal
        int i = ek.getRowCount(db,"Email='" + email.toLowerCase().replace("'", "''")+"' AND ValidTo>" +
                dtNow+" AND ValidFrom<"+dtNow);
        
        if (i > 0)
        	return true;
        else
        	return false;
    	
    }

    public byte[] getkey(SQLiteDatabase db, String email) {
        long dtNow = Calendar.getInstance().getTimeInMillis();
        // Returns the Certificates of the first matching row, or null if none match. Both
        // comparisons are strict, so a key is excluded at the exact instant of its ValidTo or
        // ValidFrom.
        ArrayList<DBBase> al = loadWhere(db,true,getColumnNames(),"Email=? AND ValidTo>" +
                dtNow+" AND ValidFrom<"+dtNow,new String[]{email.toLowerCase()},null,null,null,null,null);

        if (al != null && al.size() > 0) {
            EmailKeys ek = (EmailKeys)al.get(0);

            return ek.Certificates;
        }
        else
            return null;
    }

    public static void clear(SQLiteDatabase db) {
        EmailKeys eKeys = new EmailKeys();
        // The condition "1=1" matches every row, so the whole table is emptied.
        eKeys.deleteWhere(db,"1=1",null,null);
    }
}
