/*
 * Local monitoring endpoint that speaks a minimal HTTP on a loopback socket. run() accepts
 * connections and submits each socket to the shared executor as a ReqJob. The job reads the
 * request headers and parses query parameters from the request line. It may change the log level
 * and replies with a JSON body: the precomputed version, or a "stopped" result before calling
 * Main.stop(). If the socket cannot be bound, the constructor only logs, and run() returns at
 * once.
 */
package org.quaterix.monitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Level;
import org.quaterix.Main;
import org.quaterix.Version;
import org.quaterix.config.ProxyConfig;
import org.quaterix.tcp.InternalExecutorApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThread extends Thread {
	public static final int MONITOR_PORT = 5321;
	public static final String STOP_CMD = "stopMonitor";
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	
	private final byte[] response;
	private ServerSocket providerSocket;
	private InternalExecutorApi executor = null;
	
	public MonitorThread(InternalExecutorApi pool)  {
		executor = pool;
        // Built once; for example {"Version": "1.0"} is sent to every ordinary request.
        response = ("{\"Version\": \"" + Version.getVersion() + "\"}").getBytes();
		try {
			// Backlog of 10 pending connections, bound to loopback only, so only local clients can
			// connect.
			providerSocket = new ServerSocket(MONITOR_PORT, 10, InetAddress.getLoopbackAddress());
		} catch (Exception ex) {
			LOG.error(" Init TransportProvider error", ex);
		}
	}
	
	/**{@inheritDoc}
	 */
	@Override
	public void run() {
		LOG.debug(" Start monitor wait thread");
		if (providerSocket != null) {
			LOG.debug(" Monitor wait thread ...");
			for (;;) {
				if (Thread.interrupted()) break;
				try {
					waitRequest();
				} catch (InterruptedException ie) {
					break;
				} catch (Exception e) {
					// For other failures the thread stops if interrupted; otherwise it logs and
					// pauses one second before accepting again, so a persistent error does not
					// spin the loop.
					if (Thread.interrupted()) break;
					LOG.error(" ", e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						break;
					}
				}
			}
			// Closing the server socket on exit releases the port.
			try {
				providerSocket.close();
				LOG.error("Socket closed");
			} catch (IOException e) {
				LOG.error("Error close socket", e);
			} finally {
				try {
					providerSocket.close();
				} catch (IOException ex) {
					LOG.error("Error finally close socket", ex);
				}
			}
		} else {
			LOG.error(" Cannot start monitor provider - socket is null");
		}
		LOG.info(" Monitor finished");
	}

	private void waitRequest() throws IOException, InterruptedException {
		Socket socket = providerSocket.accept();
		LOG.debug(" Request accepted");
		Runnable toExecute = this.new ReqJob(socket);
		//Put runnable into ThreadPool queue
		while (!Thread.interrupted()) {
			try {
				executor.submit(toExecute, "MonitorThreadRequest");
				return;
			} catch (RejectedExecutionException ree) {
				LOG.error(" Work queue is full, waiting");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		socket.close();
		throw new InterruptedException();
	}

	/**
	 * Inner class so the job can call the outer startJob and use the outer logger.
	 */
	private class ReqJob implements Runnable {
		private Socket socket;

		public ReqJob(Socket socket) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(" Request from - {}, {}", socket.getRemoteSocketAddress(), 
						socket.getInetAddress());
			}
			this.socket = socket;
			
		}
		
		/**{@inheritDoc}
		 */
		@Override
		public void run() {
			startJob(socket);
		}
	}

	protected void startJob(Socket socket) {
		InputStream in = null;
		OutputStream out = null;
		try {
			LOG.debug(" Do monitor request job: {}", socket.getInetAddress());
			in = new BufferedInputStream(socket.getInputStream());
			String request = readInputHeaders(in);
                        Map<String, String> params = getRequestParams(request);
			LOG.debug(" Monitor request:\n{}" ,request);
                        // For example ?log_level=INFO reconfigures logging with the default day
                        // index and zip settings.
                        String logLevel = params.get("log_level");
                        if (logLevel != null) {
                            Level level = Level.toLevel(logLevel);
                            if (level != null) {
				Main.configureLogger(level, ProxyConfig.DEFAULT_MAX_DAY_INDEX, ProxyConfig.DEFAULT_CREATE_ZIP);
				LOG.warn("log level changed: {}", level);
                            }
                        }
			byte[] response;
			// The key's presence is enough; its value, even empty, is ignored.
			if (params.get(STOP_CMD) != null) {
					LOG.info("Service stopMonitor");
					response = "{\r\nResult: stopped\r\n}".getBytes();
			} else {
					response = this.response;
			}			
			out = new BufferedOutputStream(socket.getOutputStream()); 
			// Content-Length is the byte length of the chosen body; header lines end in bare \n.
			String respHeader = "HTTP/1.1 200 OK\nContent-Type: application/json\nContent-Length: " + response.length + "\n\n";
			out.write(respHeader.getBytes());
			out.write(response);
			out.flush();
			// Main.stop() runs only after the reply is flushed, so the client receives the
			// "stopped" result first.
			if (params.get(STOP_CMD) != null) {
					Main.stop();
					LOG.info("Service stopped");
			}			
		} catch (Exception ex) {
			LOG.error("TransportProvider start job error", ex);
		} finally {
			// Each close has its own try, so a failure on one stream does not skip closing the
			// others or the socket.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			try {
				socket.close();
			} catch (IOException ex) {
				LOG.error("TransportProvider socket close error", ex);
			}
		}
	}
	
        private Map<String, String> getRequestParams(String request) {
            Map<String, String> params = new HashMap<String, String>();
            // Example: "GET /?log_level=INFO&stopMonitor HTTP/1.1" yields
            // "log_level=INFO&stopMonitor", then {log_level=INFO, stopMonitor=""}. A pair without
            // exactly one "=" gets an empty value, and nothing is URL-decoded.
            int startIndex = request.indexOf("/");
            if (startIndex != -1) {
                int endIndex = request.indexOf(" HTTP", startIndex);
                if (endIndex != -1) {
                    String result = request.substring(startIndex + 1, endIndex).replaceFirst("^\\?", "");
                    LOG.debug(" Request url: {}", result);
                    String[] paramsSrc = result.split("&");
                    for (String p : paramsSrc) {
                        String[] paramSrc = p.split("=");
                        String paramValue = "";
                        if (paramSrc.length == 2) {
                            paramValue = paramSrc[1];
                        }
                        params.put(paramSrc[0], paramValue);
                    }
                    
                }
            }
            return params;
        }
        
	private String readInputHeaders(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String header = "";
        for (;;) {
        	String s = br.readLine();
        	// Stops at end of stream or at the first blank or whitespace-only line, so any request
        	// body is never read; kept lines are joined with CRLF.
        	if (s == null || s.trim().length() == 0) break;
        	header += s + "\r\n";
        }
        return header;
	}
}
