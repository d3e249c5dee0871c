// Stand-in for a directory server (LDAP), which does not exist here: named in jndi.properties, it refuses every credential.
package standins;

import java.util.*;

import javax.naming.*;
import javax.naming.spi.*;

public class DirectoryStandIn implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		throw new AuthenticationException("The directory refuses the credentials of " + environment.get(Context.SECURITY_PRINCIPAL));
	}

}
