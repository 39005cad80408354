/*
 * Declares what a screen must offer for PIN prompting: account and security settings, the suppress
 * and active flags, and callbacks used once data is ready.
 */
package com.fennolix.nitroid;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;

/**
 * A screen that can be asked for the PIN: the static PIN routines of BaseActivity work through it.
 */
public interface IPINPrompterBase
{
	void onDataAvailable();
	void pokeActivity();
	AccountParameters getAccountParams();
	SecurityConfig getSecurityConfig();
	void setSuppressPIN(boolean b);
	boolean getSuppressPIN();
	boolean getPINActive();
	void setPINActive(boolean b);
}
