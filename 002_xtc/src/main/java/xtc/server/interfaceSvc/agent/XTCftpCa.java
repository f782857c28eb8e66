package xtc.server.interfaceSvc.agent;

import java.io.PrintWriter;

/**
 * FTP client agent. No FTP command is supported: every served connection is answered with
 * "502 Command not implemented" and closed.
 */
public class XTCftpCa extends XTCca {

	public XTCftpCa(int id, int socketTimeout, XTCls ls) {
		super(id, socketTimeout, ls);
	}

	public void run() {
		active = true;
		while (active) {
			try {
				// Polls for a handed-over socket every 10 ms. An interrupt does not end the loop;
				// only active set to false does.
				sleep(10);
			} catch (InterruptedException e) {
				// continue waiting
			}
			if (socket != null) {
				try {
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					out.print("502 Command not implemented\r\n");
					out.flush();
					socket.close();
				} catch (Exception e) {
					System.out.println("XTCftpCa [run] Excp: " + e);
				}
				// The agent is given back even when the reply or the close failed.
				xtcLs.setCaUnUsed(this);
				socket = null;
			}
		}
	}
}
