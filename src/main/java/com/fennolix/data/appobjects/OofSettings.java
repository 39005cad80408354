/*
 * Plain public fields with no behaviour and no storage; mState starts at DISABLED, and the dates
 * and texts start null.
 */
package com.fennolix.data.appobjects;

import java.util.Date;

/**
 * Out-of-office state as read from and sent to the server; not stored.
 */
public class OofSettings
{
	public enum OOFSTATE { DISABLED, ENABLED, SCHEDULED }

	public OOFSTATE mState = OOFSTATE.DISABLED;
	public Date OOFStart;
	public Date OOFEnd;
	public boolean bInternalOOFSpecified;
	public String InternalOOF;
	public boolean bExternalOOFSpecified;
	public String ExternalOOF;
}
