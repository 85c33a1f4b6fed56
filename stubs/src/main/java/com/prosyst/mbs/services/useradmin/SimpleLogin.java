// Stand-in: the host's login service API.
package com.prosyst.mbs.services.useradmin;

import org.osgi.service.useradmin.Authorization;

public interface SimpleLogin {

    Authorization login(String user, String password);
}
