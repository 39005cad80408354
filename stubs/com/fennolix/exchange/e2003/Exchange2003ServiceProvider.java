// Stand-in for the Exchange 2003 (WebDAV) service provider: that protocol has no server here, so it reports itself unavailable and gives no free/busy.
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Always fails: checkProtocol appends its reason and returns false, as initForProtocol does.
 */
public class Exchange2003ServiceProvider extends BaseServiceProvider {

	@Override
	public boolean checkProtocol(AccountParameters newParams, SecurityConfig newsc, boolean CockpitEnabled, StringBuilder sb) {
		sb.append("Exchange 2003 (WebDAV) protocol is not available.");
		return false;
	}

	@Override
	public boolean initForProtocol(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb) {
		return checkProtocol(newParams, newsc, false, sb);
	}
}
