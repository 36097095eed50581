/*
 * Sends one binary POST request on a new thread for each send call and stores the reply. The
 * request is a two-byte length followed by the body, and the reply is read back in the same
 * framing. state moves from 0 to 1 to 3 on success, or to -1 with errorMessage set on failure.
 * Callers poll isPending, then read getResponse.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster implements Runnable {
	//服务器地址: 系统属性 server.url, 未设置时用默认地址
	public String serverUrl=System.getProperty("server.url")==null?"http://203.0.113.1:81/":System.getProperty("server.url");
	//Http连接
	private HttpConnection connection;
	//请求数据
	private byte[] requestBody;
	//返回数据
	private byte[] responseBody;
	//处理状态 0:空闲; 1:运行中; 3:接收完毕;  -1:错误;
	public int state = 0;
	//错误信息
	public String errorMessage;

	public HttpPoster() {
	}

	//读取直到填满 len 字节; 流提前结束或读取出错时抛出 IOException
	public final void readFully(InputStream stream, byte[] buf, int offset, int len) throws IOException {
		int totalBytesRead = 0;
		try {
			int bytesRead;
			// Each read fills the buffer at offset plus bytes so far and asks only for the
			// remaining count. For example, with len 10, reads of 6 and then 4 stop the loop.
			while ((bytesRead = stream.read(buf, offset + totalBytesRead, len - totalBytesRead)) != -1) {
				if ((totalBytesRead += bytesRead) >= len) {
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		// If the stream ends after 6 of 10 bytes, the short read becomes an EOFException.
		if (totalBytesRead < len) {
			throw new EOFException();
		}
	}

	//打开连接
	private void openConnection(String url) throws IOException, ConnectionNotFoundException {
		connection = (HttpConnection) Connector.open(url);

		connection.setRequestProperty("User-Agent", System.getProperty("microedition.profiles"));
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestMethod(HttpConnection.POST);
	}

	public final byte[] getResponse() {
		return responseBody;
	}

	public final boolean isPending() {
		// State 0 counts as pending because the thread started by send may not have set state to 1
		// yet.
		return (state == 0 || state == 1);
	}

	public final void run() {
		if (state == 1) {
			return;
		}

		try {
			state = 1;
			//打开连接
			openConnection(serverUrl);

			//提交数据
			DataOutputStream output = connection.openDataOutputStream();
			// The two-byte length prefix comes first, so the server knows the body size before the
			// body arrives.
			output.writeShort(requestBody.length);
			output.write(requestBody);
			output.close();

			//接收数据
			DataInputStream input = connection.openDataInputStream();
			// An unsigned short allows lengths from 0 to 65535, and 0 yields an empty response
			// array.
			int length=input.readUnsignedShort();
			responseBody = new byte[length];
			readFully(input, responseBody, 0, length);
			input.close();

			//断开连接
			connection.close();

			state = 3;
		} catch (ConnectionNotFoundException e) {
			errorMessage = "没有发现服务器！";
			state = -1;
		} catch (IOException ex) {
			errorMessage = ex.toString();
			state = -1;
		}
	}

	public final void send(byte[] cmd) {
		// State and the old response are cleared before the thread starts, so a caller sees a
		// pending request and no stale data.
		state = 0;
		responseBody = null;
		requestBody = cmd;
		new Thread(this).start();
	}
}
