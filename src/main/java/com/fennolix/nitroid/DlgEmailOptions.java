/*
 * Collects the send options of one message. setOptions loads the current flags and builds the
 * template spinner from the Exchange Mail account's IRM templates, and OK copies the check boxes
 * and the chosen template id into the public fields before dismissing. Spinner rows and
 * mTemplateIDs are filled in step, so one position indexes both, and a null id stands for no
 * protection. Cancel or BACK only sets Cancelled, so setOptions is what prepares the fields before
 * each show.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fennolix.data.appobjects.RMTemplate;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Options of the mail being composed: delivery and read receipts, S/MIME sign and encrypt, and
 * the rights management template (SelectedTemplateID, null = no protection).
 */
public class DlgEmailOptions extends Dialog
{
	public boolean Cancelled = false;
	public boolean bDeliveryConfirmation, bReadReceipt, bSign, bEncrypt;
	public String SelectedTemplateID = null;

	private CheckBox mDelivery, mRead, mSign, mEncrypt;
	private Spinner mTemplates;
	/**
	 * Template ids kept parallel to the spinner's names; it may hold one null entry for the none
	 * row.
	 */
	private ArrayList<String> mTemplateIDs = new ArrayList<String>();

	public DlgEmailOptions(Context context)
	{
		super(context);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mDelivery = addCheck(context, lay, "Delivery receipt");
		mRead = addCheck(context, lay, "Read receipt");
		mSign = addCheck(context, lay, context.getString(R.string.signed_smime_messages));
		mEncrypt = addCheck(context, lay, context.getString(R.string.encryption));
		mTemplates = new Spinner(context);
		lay.addView(mTemplates);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				bDeliveryConfirmation = mDelivery.isChecked();
				bReadReceipt = mRead.isChecked();
				bSign = mSign.isChecked();
				bEncrypt = mEncrypt.isChecked();
				int pos = mTemplates.getSelectedItemPosition();
				// A position of -1, as with an empty adapter, keeps the id set by setOptions
				// instead of indexing the list.
				SelectedTemplateID = pos < 0 ? SelectedTemplateID : mTemplateIDs.get(pos);
				dismiss();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	private static CheckBox addCheck(Context context, LinearLayout lay, String text)
	{
		CheckBox cb = new CheckBox(context);
		cb.setText(text);
		lay.addView(cb);
		return cb;
	}

	/**
	 * Shows the current options. When the original mail's protection may not be removed
	 * (bRemoveProt false), "no protection" is not offered.
	 */
	public void setOptions(boolean bDelivery, boolean bRead, boolean bSgn, boolean bEnc, String templateID, boolean bRemoveProt)
	{
		mDelivery.setChecked(bDelivery);
		mRead.setChecked(bRead);
		mSign.setChecked(bSgn);
		mEncrypt.setChecked(bEnc);
		SelectedTemplateID = templateID;
		mTemplateIDs.clear();
		ArrayList<String> names = new ArrayList<String>();
		// The none row is left out only when protection must stay and a template is set; with
		// templateID null it is always added, so the current state has a row to select.
		if (bRemoveProt || templateID == null)
		{
			mTemplateIDs.add(null);
			names.add(getContext().getString(R.string.none));
		}
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(getContext(), "Exchange Mail");
		// Without a provider or IRM support the list holds only the none row and the current id;
		// the StringBuilder takes error text that is not read here.
		ArrayList<RMTemplate> tmpls = bsp != null && bsp.supportsIRM() ? bsp.getIRMTemplates(false, new StringBuilder()) : null;
		for (int i = 0; tmpls != null && i < tmpls.size(); i++)
		{
			mTemplateIDs.add(tmpls.get(i).IRMTemplateID);
			names.add(tmpls.get(i).IRMTemplateName);
		}
		// An id the server no longer lists is still shown, with the id itself as its name, so the
		// current setting keeps a row; contains also prevents a second row for it.
		if (templateID != null && !mTemplateIDs.contains(templateID))
		{
			mTemplateIDs.add(templateID);
			names.add(templateID);
		}
		mTemplates.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, names));
		int sel = mTemplateIDs.indexOf(templateID);
		if (sel >= 0)
			mTemplates.setSelection(sel);
		// With one row or none there is nothing to choose, so the spinner is hidden: protection
		// that cannot be removed plus no server templates leaves just the current id, which OK
		// then returns unchanged.
		mTemplates.setVisibility(names.size() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
