/*
 * Acts as a one-shot HTTP server on the local port taken from the URL. Both upload and download
 * call serve, which waits for a single client, handles exactly one request on that connection and
 * then closes everything. FileRequestHandler answers that request: a GET streams the local Uri to
 * the client from the requested Range start through RangeContentProducer, and a PUT writes the
 * request body into the Uri through copyFromStream. The server socket and connection are kept in
 * fields so that cancel, called from another thread, can close them and unblock a waiting accept
 * or transfer.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class HttpServerTransfer extends TransferProtocol {
    /**
     * Listening socket, set during serve and closed either by serve's finally block or by cancel.
     */
    private ServerSocket serverSocket;
    /**
     * Connection to the accepted client, kept so that cancel can shut it down mid-transfer.
     */
    private DefaultHttpServerConnection connection;
    
    private void serve(Context context, URL url, Uri uri) throws IOException, HttpException {
        HttpParams params = new BasicHttpParams();
        // The 5000 ms socket read timeout makes a client that stalls mid-request end the request
        // with an error instead of blocking forever.
        params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);
        
        // These interceptors fill in standard response headers such as Date and Connection, and
        // set the content length or chunked encoding from the entity the handler sets.
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The one handler is registered for every path; it does its own exact path check and
        // answers 404 for anything else.
        registry.register("*", new FileRequestHandler(context, url, uri));

        HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(registry);
        
        // Without an explicit port the server listens on 80; a URL with port 8080 listens on 8080.
        int localport = url.getPort() != -1 ? url.getPort() : 80;
        try {
            serverSocket = new ServerSocket(localport);
            serverSocket.setReuseAddress(true);
            // If no client connects within 10 seconds, accept gives up with a
            // SocketTimeoutException.
            serverSocket.setSoTimeout(10000);
            Socket socket = serverSocket.accept();
            // The listener is closed right after the first connection, so no second client can
            // connect during the transfer.
            serverSocket.close();
            
            connection = new DefaultHttpServerConnection();
            connection.bind(socket, params);
            
            HttpContext httpContext = new BasicHttpContext(null);
            // Only one request is handled, and the finally block then closes the connection
            // whatever the reuse strategy says.
            httpService.handleRequest(connection , httpContext);
        } finally {
            if(serverSocket != null)
                serverSocket.close();
            if(connection != null)
                connection.close();
        }
    }
    
    @Override
    public final void cancel() {
        // Closing the server socket makes a pending accept throw, and shutting the connection down
        // aborts a request in progress.
        try {
            if(serverSocket != null && !serverSocket.isClosed())
                serverSocket.close();
            if(connection != null)
                connection.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void upload(Context context, Uri uri, long offset, URL url) throws IOException, HttpException {
        // The serving side does not choose the position: a client's Content-Range header sets
        // where its PUT body is written.
        serve(context, url, uri);
    }

    @Override
    public final void download(Context context, URL url, Uri uri, long offset) throws IOException, HttpException {
        // A GET client picks its start position with a Range header.
        serve(context, url, uri);
    }
    
    /**
     * Serves one file Uri at one path; transfer gives RangeContentProducer access to the outer
     * instance's copyToStream and listener.
     */
    final class FileRequestHandler implements HttpRequestHandler {
        final HttpServerTransfer transfer = HttpServerTransfer.this;
        Context context;
        String path;
        Uri uri;

        public FileRequestHandler(Context context, URL url, Uri uri) {
            // The expected path includes the query, so a URL /f?id=3 only matches a request target
            // of exactly /f?id=3.
            String filterPath = url.getPath();
            if(url.getQuery() != null) {
                filterPath += "?";
                filterPath += url.getQuery();
            }
            
            this.context = context;
            path = filterPath;
            this.uri = uri;
        }

        @Override
        public final void handle(final HttpRequest request, final HttpResponse response, final HttpContext httpContext)
                throws IOException, MethodNotSupportedException {
            // Upper-casing in a fixed English locale makes the match the same under any default
            // locale; other methods throw MethodNotSupportedException, which HttpService turns
            // into an error response.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new MethodNotSupportedException(method + " method not supported");
            } else {
                String path = request.getRequestLine().getUri();
                // The comparison is exact, so an extra slash, a different query order or an
                // absolute-form URI gets 404.
                if(!this.path.equals(path)) {
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                } else if(method.equals("GET")) {
                    getFileResponse(httpContext, request, response);
                } else if(method.equals("PUT")) {
                    uploadFile(httpContext, request, response);
                }
            }
        }
        
        private void getFileResponse(HttpContext httpContext, HttpRequest request, HttpResponse response) {
            long start = 0;
            Header header = request.getLastHeader("Range");
            if(header != null) {
                // Only the first number of the Range value is used: bytes=200- and bytes=200-499
                // both start at 200 and send the rest of the file. A missing or unmatched header
                // leaves start at 0.
                Pattern p = Pattern.compile("bytes=(\\d+)-(\\d*)");
                Matcher matcher = p.matcher(header.getValue());
                if(matcher.find())
                    start = Long.parseLong(matcher.group(1));
            }
            
            // The producer reads the file only when HttpService writes the entity, after this
            // method returns.
            ContentProducer producer = new RangeContentProducer(this, context, uri, start);
            response.setEntity(new EntityTemplate(producer));
            
            // A non-zero start gives 206 with a Content-Range built from start and the file size;
            // start 0 gives 200 with the whole file.
            if(start > 0) {
                response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                long fileSize = UriFileUtils.getLength(context, uri);
                response.setHeader("Content-Range", String.format("bytes %d-%d/%d", start, fileSize, fileSize));
            } else response.setStatusCode(HttpStatus.SC_OK);
            
            // The file's modification time is sent so the downloading side can copy it onto its
            // own file.
            response.setHeader("Last-Modified", formatHttpDate(UriFileUtils.getLastModified(context, uri)));
        }
        
        private void uploadFile(HttpContext httpContext, HttpRequest request, HttpResponse response) throws IOException {
            // Requests without an entity write nothing to the file.
            if(request instanceof HttpEntityEnclosingRequest) {
                long start = 0;
                Header header = request.getLastHeader("Content-Range");
                if(header != null) {
                    // For Content-Range bytes 200-999/1000 start becomes 200, and copyFromStream
                    // then requires the local file to be exactly 200 bytes long before it appends.
                    Pattern p = Pattern.compile("bytes (\\d+)-(\\d*).*");
                    Matcher matcher = p.matcher(header.getValue());
                    if(matcher.find())
                        start = Long.parseLong(matcher.group(1));
                }
                
                InputStream inputStream = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
                // The total is unknown here, so progress is reported against -1.
                copyFromStream(context, inputStream, uri, start, -1);
                
                long lastmodified = 0;
                header = request.getFirstHeader("Last-Modified");
                if(header != null)
                    lastmodified = parseHttpDate(header.getValue());
                // parseHttpDate returns 0 for an unparsable date, so such a header leaves the file
                // time unchanged.
                if(lastmodified > 0)
                    if(!UriFileUtils.setLastModified(uri, lastmodified))
                        Log.e(getClass().getName(), "set modified time error: " + uri.toString());
            }
        }
    }
}
