/*
 * Sends download requests over a plain socket or over SSL checked against a trust store, and hands
 * back the server's reply as a stream. sendCommand and sendOldTypeCommand pack their arguments
 * into a SonSRequest and give it to setRequest. requestSendProc, an override that receives a
 * request object, opens the socket, writes either a binary header or a serialized command string,
 * and returns the input stream. The socket field is shared with downloadEndProc, which closes it,
 * and both methods are synchronized on the instance.
 */
package priletec.scds;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

import priletec.common.connection.DataReceiver;
import priletec.common.connection.NetDownloader;

public class SonNetDownloader extends NetDownloader {
	/**
	 * One request: the format flag, its payload, the one-byte type code and the start offset.
	 */
	class SonSRequest{
		
		boolean isOldCommand;	//旧式の命令かどうか
		/**
		 * A String for new commands; null or a byte array of at least five bytes for old ones.
		 */
		Object data;
		int type;
		
		long startPos;	// データ読み込みのスタート位置 (byte)
		SonSRequest(){
			isOldCommand = false;
			type = 0;
			startPos = 0;
		}
	}
	
	/**
	 * Type codes written as the first request byte.
	 */
	public final static int DOWNLOAD_TYPE_INFO = 1;
    public final static int DOWNLOAD_TYPE_DATA = 2;
    public final static int DOWNLOAD_TYPE_DATASIZE = 3;
    public final static int DOWNLOAD_TYPE_IMAGEINFO = 4;
    public final static int DOWNLOAD_TYPES = 5;
    /**
     * Read by getSocket each time a socket is opened, so toggling affects only later connections.
     */
    private boolean useSSL=false; 
    private Socket socket;
    /**
     * コンストラクタ
     * @param domain 接続先のサーバドメイン
     * @param port ポート番号 SSLじゃない場合通常ポートを使う
     */
    public SonNetDownloader(Context context, String domain, int port){
    	super(context, domain, port);
    }
    /**
     * SSL接続を有効化する
     * 
     */
    public void enableSSL(){useSSL=true;}
    /**
     * SSLを無効にする
     * 
     */
    public void disableSSL(){useSSL=false;}
    
    /**
     * 通信用ソケットを作成する
     * @param domain 接続先のサーバドメイン
     * @param port ポート番号 SSLじゃない場合通常ポートを使う
     */
    private Socket getSocket(String domain, int port)
    throws UnknownHostException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException{
    	if(useSSL){    		
    		// CA証明書の設定
    		String keystore_filename = System.getProperty("javax.net.ssl.trustStore");
    		String keystore_password = System.getProperty("javax.net.ssl.trustStorePassword");
    		char[] keystore_password_char=null;
    		if(keystore_password != null){ keystore_password_char = keystore_password.toCharArray(); }
    		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    		keystore.load(new FileInputStream(new File(keystore_filename)), keystore_password_char);
    		
    	     AssetManager am = context.getAssets();

    	     // Every file under the certificates asset folder is added as a trusted X.509
    	     // certificate, aliased by its file name, on top of the loaded store.
    	     String[] certlist=am.list("certificates");
    	     for(int i=0;i<certlist.length;i++){
    	       InputStream is=am.open("certificates"+"/"+certlist[i]);

    	         String alias = certlist[i];
    	             CertificateFactory factory = CertificateFactory.getInstance("X.509");

    	             X509Certificate cert = (X509Certificate) factory.generateCertificate(is); 
    	         
    	             keystore.setCertificateEntry(alias, cert);
    	     }
    		
    		// ソケットを作成
    		SSLSocketFactory ssl_socket_factory = new SSLSocketFactory(keystore);
    		Socket sock = new Socket(domain, port);
    		// Wraps an already connected plain socket in TLS; autoClose true means closing the
    		// returned socket also closes sock.
    		return (SSLSocket)ssl_socket_factory.createSocket(sock, domain, port, true);
    	}else{
    		return new Socket(domain, port);
    	}
    }
    /**
     * サーバに要求を送信する
     * 
     * @param domain ドメイン
     * @param port ポート
     * @param request リクエスト情報
     * @return サーバから戻された情報
     */

	@Override
	synchronized protected InputStream requestSendProc(String domain, int port,
			Object request) throws Exception {
		socket = getSocket(domain, port);
		// Reads on the returned stream block at most 30 seconds before throwing
		// SocketTimeoutException.
		socket.setSoTimeout(30000); // 30s

		BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
		DataOutputStream dout = new DataOutputStream(os);
		
		if (request instanceof SonSRequest) {
			SonSRequest req = (SonSRequest) request;
			if (req.isOldCommand) {
				if (req.data == null) {
					// write(int) sends only the low 8 bits, so type 2 with startPos 1024 gives
					// 0x02 then an 8-byte big-endian long: 9 bytes.
					dout.write(req.type);
					dout.writeLong(req.startPos);
					dout.flush();
				} else if (req.data instanceof byte[]) {
					dout.write(req.type);
					// Only the first five bytes of data are sent, giving 1+5+8 = 14 bytes; a
					// shorter array throws.
					dout.write((byte[])req.data, 0, 5);
					dout.writeLong(req.startPos);
					Log.d("downloader","requestSendProc() requestString ="+new String((byte[])req.data)+" type="+req.type);
					dout.flush();
				}
			} else {
				// A payload that is not a String sends no request bytes, and only the reply stream
				// is returned.
				if (req.data instanceof String) {
					// 要求本体書き込み
					dout.write(req.type);
					// The type byte goes out ahead of the serialization header that the
					// ObjectOutputStream constructor writes to the same buffered stream.
					dout.flush();
					ObjectOutputStream out;
					out = new ObjectOutputStream(os);
					// The command String is sent with Java serialization, so the server must read
					// it as a Java object stream.
					out.writeObject(req.data);
					Log.d("downloader","requestSendProc() requestString ="+req.data+" type="+req.type);
					out.flush();
				}
			}
		}
		
		DataInputStream in = new DataInputStream( 
			new BufferedInputStream(socket.getInputStream())
		);	
		
		 // The socket stays open so the caller can read the reply; downloadEndProc closes it.
		 return in;

	}
	
	public void sendCommand(String order, List<String> queries, Object descriptor, DataReceiver receiver){
		SonSRequest request = new SonSRequest();
		
		String command = order;
		if(queries != null){
			for (String query : queries) {
				// Queries are joined with single spaces: order list with queries a and b gives
				// list a b; null or empty queries send the order alone.
				command = command + " " + query;
			}
		}
		
		request.isOldCommand = false;
		request.data = command;
		// New-style commands always use the info type code 1.
		request.type = DOWNLOAD_TYPE_INFO;
		
		setRequest(request, descriptor, receiver);
	}
	
    public void sendOldTypeCommand(Object data, int type, Object descriptor, DataReceiver receiver, long startpos){
    	SonSRequest request = new SonSRequest();
    	request.isOldCommand = true;
    	request.data  = data;
    	request.type = type;
    	// Byte offset, sent as the last 8 bytes of an old-style request.
    	request.startPos = startpos;
    	setRequest(request, descriptor, receiver);
    }
    
	@Override
	synchronized protected void downloadEndProc() {
		try {
			
			if(socket != null){
				// Closes only the socket most recently opened by requestSendProc; with SSL this
				// also closes the plain socket beneath it.
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
