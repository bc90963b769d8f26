/*
 * Serves one HTTP connection on its own thread. run() reads the request line, headers and a
 * Content-Length body from the socket, logging each part through the owning HttpServerService. It
 * then parses the body as JSON with amount and currency, asks the service for a payment, and
 * writes a status line, headers and the service's result back. The exchange object carries the
 * status code, reason text and payload from step to step, and its owner must be an
 * HttpServerService. The socket is closed in every case.
 */
package app.payment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.json.JSONObject;

import app.connect.ServiceIntentQueue;

import sk.meldelor.remoteterminal.HttpServerService;

public final class HttpRequestHandler extends Thread {
    public final ServiceIntentQueue exchange;
    public final Socket socket;

    public HttpRequestHandler(ServiceIntentQueue exchange, Socket socket) {
        this.exchange = exchange;
        this.socket = socket;
    }

    @Override
    public final void run() {
        Socket socket = this.socket;
        ServiceIntentQueue exchange = this.exchange;
        try {
            InputStream inputStream = socket.getInputStream();
            exchange.code = 404;
            exchange.detail = "Not Found";
            exchange.payload = "<!DOCTYPE html><title>404 Not Found</title>";
            String request = "";

            try {
                // Splitting only checks that the request line has at least two space-separated
                // tokens; a single token throws and switches the status fields to 400.
                request = ServiceIntentQueue.readLine(exchange, inputStream);
                String method = request.split(" ")[0];
                String path = request.split(" ")[1];
            } catch (Exception ex) {
                exchange.code = 400;
                exchange.detail = "Bad Request";
                exchange.payload = "<!DOCTYPE html><title>400 Bad Request</title>";
            }

            // Stays -1 when no header matches, which leaves the body null.
            int contentLength = -1;
            String headers = request + "\n";
            while (true) {
                String line = ServiceIntentQueue.readLine(exchange, inputStream);
                if (line.isEmpty()) {
                    break;
                }

                headers += line + "\n";
                // The match is case-sensitive and needs exactly one space after the colon; a
                // non-numeric value throws out to the outer catch, so no response is written.
                if (line.startsWith("Content-Length: ")) {
                    contentLength = Integer.parseInt(line.substring("Content-Length: ".length()));
                }
            }
            ((HttpServerService) exchange.owner).updateStatus(-4144897, headers + "\n");

            String body;
            if (contentLength >= 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Reads byte by byte and stops early at end of stream, so a shorter body is
                // decoded as it arrived.
                for (int index = 0; index < contentLength; ++index) {
                    int c = inputStream.read();
                    if (c == -1) {
                        break;
                    }

                    baos.write(c);
                }

                body = baos.toString("UTF-8");

                ((HttpServerService) exchange.owner).updateStatus(-2047745, body + "\n\n");
            } else {
                body = null;
            }

            HttpServerService httpServerService = (HttpServerService) exchange.owner;
            socket.getInetAddress().getHostAddress();

            // Each stage first sets the status it should fail with: a malformed body or a missing
            // amount or currency leaves 400, a failed payment request leaves 500, and success
            // gives 201 with the service result as payload. For example, {"amount":"5"} without
            // currency fails in getString and answers 400.
            try {
                exchange.code = 400;
                exchange.detail = "Bad Request";
                exchange.payload = "<!DOCTYPE html><title>400 Bad Request</title>";
                JSONObject content = new JSONObject(body);
                String amount = content.getString("amount");
                String currency = content.getString("currency");
                exchange.code = 500;
                exchange.detail = "Internal Server Error";
                exchange.payload = "<!DOCTYPE html><title>500 Internal Server Error</title>";
                String result = httpServerService.requestPayment(httpServerService, amount, currency);
                exchange.code = 201;
                exchange.detail = "Done";
                exchange.payload = result;
            } catch (Exception ex) {
                httpServerService.updateStatus(-769226, ex.getMessage());
            }

            // Content-Length is the byte count of the payload as encoded by getBytes().
            String response3 = ("HTTP/1.1 " + exchange.code + " " + (String) exchange.detail + "\r\nServer: eKasa/1.0.0 (Android)\r\nConnection: Closed\r\nContent-Type: application/xml; charset=utf-8\r\nContent-Length: " + ((String) exchange.payload).getBytes().length + "\r\n\r\n");
            ((HttpServerService) exchange.owner).updateStatus(-4144960, response3);

            String response2 = (String) exchange.payload;
            ((HttpServerService) exchange.owner).updateStatus(-2039584, response2 + "\n\n\n");

            OutputStream out = socket.getOutputStream();
            PrintStream p = new PrintStream(out);

            p.print(response3);
            p.print(response2);
            p.flush();
            p.close();

            return;
        } catch (Exception e) {
            e.printStackTrace();
            ((HttpServerService) exchange.owner).updateStatus(-769226, e + "\n");
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
