/*
 * Holds per-session state: the sequencer, the page history, the User-Agent seen at creation, and
 * the output kept for the latest redirect key, which write sends when that key is requested.
 */
package lanvovia.supervisor;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lanvovia.Page;

/**
 * セッションに置く、履歴とシーケンスとリダイレクト先の出力です。
 */
class SessionData {
	TransactionSequencer seq = new TransactionSequencer();
	History hist = new History();
	private final String agent;
	private String redirect_key;
	private Page out_ret[];
	private Forward fw;

	SessionData(HttpServletRequest request)
	{
		agent = request.getHeader("User-Agent");
	}

	/**
	 * Objects.equals treats two missing headers as equal.
	 */
	boolean isSame(HttpServletRequest request)
	{
		return Objects.equals(agent, request.getHeader("User-Agent"));
	}

	synchronized Forward redirect(Page out_ret[], Forward fw, DataHolder holder)
	{
		// Only the latest key is kept, so an older redirect key no longer matches.
		redirect_key = seq.makeRedirectURI();
		this.out_ret = out_ret;
		this.fw = fw;
		return new Forward(redirect_key);
	}

	boolean write(Supervisor sv, String key, DataHolder holder) throws Exception
	{
		Page kept[];
		Forward kept_fw;
		// Reads the kept output under the lock but writes it outside the lock, so a slow response
		// does not block redirect.
		synchronized(this) {
			if(!key.equals(redirect_key))
				return false;
			kept = out_ret;
			kept_fw = fw;
		}
		sv.write(kept, false, kept_fw, holder);
		return true;
	}
}
