// Stand-in for the PMI SDK (not served by any registry): matches attribute values against role definitions.
package jit.pms.app.rolerules;

import java.util.Map;

public interface RoleMatcher {

	/**
	 * @throws MatchException when no role matches
	 */
	Role[] match(Map values) throws MatchException;
}
