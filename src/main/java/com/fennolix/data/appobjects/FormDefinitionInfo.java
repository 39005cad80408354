/*
 * Reads the ID, Title and Version attributes of the first element of a form's XML and stores the
 * whole XML as one row, replacing any row with the same FormID. getFormList reads every row back,
 * sorted by title without regard to case. importForm is static and needs no instance; it reports
 * failure through the caller's StringBuilder instead of throwing.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.fennolix.data.dataobjects.ND_FormDefinitionInfoData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * A form definition imported from a form file; FormXML keeps the whole definition. The root
 * element names the form: &lt;Form ID="..." Title="..." Version="..."&gt;.
 */
public class FormDefinitionInfo extends ND_FormDefinitionInfoData
{
	private static final long serialVersionUID = 1L;

	@Override
	public DBBase newInstance() {
		return new FormDefinitionInfo();
	}

	/** Every stored form, by title. */
	public ArrayList<FormDefinitionInfo> getFormList() {
		ArrayList<FormDefinitionInfo> res = new ArrayList<FormDefinitionInfo>();
		// A null load result leaves the list empty, so callers always get a list and never null.
		ArrayList<DBBase> al = loadWhere(BaseServiceProvider.getAppDatabase(), false, getColumnNames(), null, null, null, null,
				"FormTitle COLLATE NOCASE", null, "");
		if (al != null) {
			for (DBBase b : al)
				res.add((FormDefinitionInfo) b);
		}
		return res;
	}

	/** Stores the form, replacing a stored one with the same ID; false with the reason in err. */
	public static boolean importForm(String formXml, StringBuilder err) {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		FormDefinitionInfo fdi = new FormDefinitionInfo();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(formXml));
			// Moves past the XML declaration, comments and whitespace to the root element, whose
			// attributes hold the form's identity.
			while (xpp.getEventType() != XmlPullParser.START_TAG)
				xpp.next();
			// getAttributeValue gives null for a missing attribute; Version may stay null, but ID
			// and Title are checked below.
			fdi.FormID = xpp.getAttributeValue(null, "ID");
			fdi.FormTitle = xpp.getAttributeValue(null, "Title");
			fdi.FormVersion = xpp.getAttributeValue(null, "Version");
		} catch (Exception ex) {
			err.append(ex.getMessage());
			return false;
		}
		if (fdi.FormID == null || fdi.FormTitle == null) {
			err.append("The form has no ID or title.");
			return false;
		}
		fdi.FormXML = formXml;
		// Deleting by FormID before the save makes a repeated import of the same form replace the
		// row instead of adding a second one.
		fdi.deleteWhere(db, "FormID=?", new String[] { fdi.FormID }, "");
		if (!fdi.save(db, "")) {
			err.append("The form could not be stored.");
			return false;
		}
		return true;
	}
}
