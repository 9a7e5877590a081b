// Stand-in for the PMI SDK (not served by any registry).
package jit.pms.app.rolerules;

public class MatchException extends Exception {

	public MatchException(String msg) {
		super(msg);
	}
}
