/*
 * Adds nothing to ND_RMTemplateData except that newInstance creates an RMTemplate rather than the
 * generated class.
 */
package com.fennolix.data.appobjects;

import com.fennolix.data.dataobjects.ND_RMTemplateData;
import com.fennolix.libraries.data.DBBase;

/**
 * A rights management (IRM) template offered by the server.
 */
public class RMTemplate extends ND_RMTemplateData
{
	private static final long serialVersionUID = 1L;

	@Override
	public DBBase newInstance() {
		return new RMTemplate();
	}
}
