import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class BadHttpServer
{
	private ServerSocket serverSocket;
	private String htmlString;
	private String formattedDate;
	private byte[] compressedHTML;
	private static int request = 0;
	private static int connection = 0;

	private static final BadHttpServer SINGLETON = new BadHttpServer();

	public String getURL()
	{
		return "http://localhost:" + serverSocket.getLocalPort();
	}

	synchronized byte[] getCompressedHTML()
	{
		return compressedHTML;
	}

	synchronized void setCompressedHTML(String html)
	{
		// The initial capacity of half the text length is only a sizing guess; the buffer grows if
		// the compressed data is larger.
		try (ByteArrayOutputStream baos=new ByteArrayOutputStream(html.length()/2))
		{
			try (GZIPOutputStream gos=new GZIPOutputStream(baos))
			{
				gos.write(html.getBytes("utf-8"));
				gos.close();						//close needs to be called! (otherwise "unexpected end of ZLIB input stream")
				// Taken only after the GZIP stream is closed, so the trailer is included in the
				// bytes served.
				compressedHTML = baos.toByteArray();
				// The Date header is stamped when the page changes, not per response, so every
				// reply carries the time of the last update.
				formattedDate = String.format(Locale.US, "%1$ta, %1$td %1$tb %1$tY %1$tH:%1$tM:%1$tS %1$tZ", Calendar.getInstance(TimeZone.getTimeZone("GMT")));
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	private synchronized String getFormattedDate()
	{
		return formattedDate;
	}

	private BadHttpServer()
	{
		try
		{
			serverSocket = new ServerSocket(60000);
		}
		catch (IOException e)
		{
			// The port is taken (e.g. by another running window): a free port is bound instead,
			// and getURL() names the bound one.
			try
			{
				serverSocket = new ServerSocket(0);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		new Thread()
		{
			{
				//Sets the daemon property to true meaning when all non-daemon threads are finished, the Thread will be released automatically...
				setDaemon(true);
				setName("serverSocketThread");
			}

			@Override
			public void run()
			{
				// The loop never ends; the daemon flag is what lets the JVM exit while it is still
				// blocked in accept().
				while (true)
					try
					{
						new Thread(acceptAndSendHTML(serverSocket.accept()))
						{
							{
								setDaemon(true);
								// The counter is static and incremented without a lock; only the
								// accept thread touches it.
								setName("acceptThread" + (connection++));
							}
						}.start();
					}
					catch (IOException ex)
					{
					}
			}
		}.start();
	}

	protected Runnable acceptAndSendHTML(Socket socket)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try (
						BufferedReader br=new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
						BufferedWriter asciiWriter=new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ASCII"));
						BufferedOutputStream bos=new BufferedOutputStream(socket.getOutputStream(), 1000)
				)
				{
					String line;

					while (!socket.isClosed())
					{
						// Connection threads share this counter without synchronization, so
						// numbers may repeat under concurrent requests.
						int requestLocal = request++;
						StringBuilder requestText = new StringBuilder();

						// A client that has closed its connection gives null, and this thread ends.
						line = br.readLine();
						if (line == null)
							break;
						requestText.append(line + "\r\n");
						line = "";
						// Reads header lines up to the blank line or a connection closed mid-request.
						while (((line = br.readLine()) != null) && !line.isEmpty())
							requestText.append(line + "\r\n");
						// Snapshot taken once per request so the body and Content-Length agree
						// even if the page is replaced meanwhile.
						byte[] compressedHTMLLocal = getCompressedHTML();

						asciiWriter.write("HTTP/1.1 100 Continue\r\n");
						asciiWriter.write("\r\n");

						asciiWriter.write("HTTP/1.1 200 OK\r\n");
						asciiWriter.write("Date: " + getFormattedDate() + "\r\n");
						asciiWriter.write("Content-Type: text/html; charset=utf-8\r\n");
						asciiWriter.write("Content-Encoding: gzip\r\n");
						asciiWriter.write("Content-Charset: utf-8\r\n");
						asciiWriter.write("Content-Length: " + compressedHTMLLocal.length + "\r\n");
						asciiWriter.write("\r\n");
						// The header writer must be flushed before bytes go through the second
						// stream on the same socket, or the body could precede the headers.
						asciiWriter.flush();
						//Send the body in chunks of at most 1000 bytes with a short pause between them
						int len=0, offset=0;
						while (offset < compressedHTMLLocal.length)
						{
							// For a 2500-byte body the writes are 1000, 1000 and 500 bytes.
							len = Math.min(compressedHTMLLocal.length - offset, 1000);
							bos.write(compressedHTMLLocal, offset, len);
							Thread.sleep(10);
							offset += len;
						}
						bos.flush();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Always the same instance; the server and its port are set up when the class loads.
	 */
	public static BadHttpServer getInstance()
	{
		return SINGLETON;
	}

	public synchronized void setHtmlString(String html)
	{
		htmlString = html;
		// Recompresses on every call while holding this lock, so readers never see the new text
		// with the old bytes.
		setCompressedHTML(htmlString);
	}

	synchronized String getHtmlString()
	{
		return htmlString;
	}
}
