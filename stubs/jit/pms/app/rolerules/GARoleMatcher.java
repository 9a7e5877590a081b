// Stand-in for the PMI SDK (not served by any registry): role definitions given as XML, e.g.
// <Roles><Role code="21230000" name="x" type="0"><Province Operater="=">11</Province></Role></Roles>
package jit.pms.app.rolerules;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class GARoleMatcher implements RoleMatcher {

	private final List roles;

	/**
	 * @throws JDOMException or IOException when the text is not well-formed XML
	 */
	public GARoleMatcher(String roleDefinitions) throws JDOMException, IOException {
		roles = new SAXBuilder().build(new StringReader(roleDefinitions)).getRootElement().getChildren("Role");
	}

	/**
	 * A role matches when each child holds for the value under the child's name: Operater "=",
	 * empty or absent means equal, "!=" means not equal.
	 */
	public Role[] match(Map values) throws MatchException {
		List<Role> matched = new ArrayList<Role>();
		for (Iterator it = roles.iterator(); it.hasNext();) {
			Element role = (Element) it.next();
			boolean holds = true;
			for (Iterator c = role.getChildren().iterator(); holds && c.hasNext();) {
				Element cond = (Element) c.next();
				Object value = values.get(cond.getName());
				boolean equal = value != null && cond.getTextTrim().equals(value.toString().trim());
				holds = "!=".equals(cond.getAttributeValue("Operater")) ? !equal : equal;
			}
			if (holds) {
				matched.add(new Role(role.getAttributeValue("code"),
						Integer.parseInt(role.getAttributeValue("type", "0"))));
			}
		}
		if (matched.isEmpty()) {
			throw new MatchException("no role matches " + values);
		}
		return matched.toArray(new Role[matched.size()]);
	}
}
