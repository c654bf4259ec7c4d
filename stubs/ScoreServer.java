/*
 * Stand-in for the game's score server, which can't be had here. Start it with
 * "java stubs/ScoreServer.java PORT": it listens on 127.0.0.1:PORT, and the game reaches it through
 * the JVM's http proxy settings, pointed at that port. It takes the game's GET on any path, reads
 * the parameter a ("0x", then two hex digits a character), undoes the game's chaining (each
 * character was XORed with the plain character before it, the first one with the count of
 * characters), splits the ';'-joined fields (game, name, score, model, language, extra), records
 * the name and score, and answers with that entry's rank among all the scores it has received.
 * A request it cannot read gets 400.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
   final List<String> names = new ArrayList<String>();
   final List<Integer> scores = new ArrayList<Integer>();
   final HttpServer server;

   ScoreServer(int port) throws IOException {
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      this.server.createContext("/", this::handle);
      this.server.start();
   }

   public static void main(String[] args) throws IOException {
      new ScoreServer(Integer.parseInt(args[0]));
   }

   private void handle(HttpExchange exchange) throws IOException {
      int status = 200;
      String reply;

      try {
         String[] fields = unchain(parameter(exchange.getRequestURI().getRawQuery(), "a")).split(";", -1);
         if (fields.length != 6) {
            throw new IllegalArgumentException("fields: " + fields.length);
         }

         reply = this.record(fields[1], Integer.parseInt(fields[2]));
      } catch (RuntimeException e) {
         status = 400;
         reply = "bad request";
      }

      byte[] body = reply.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }

   // Keeps the entry and answers its rank: one more than the count of higher scores held.
   private synchronized String record(String name, int score) {
      this.names.add(name);
      this.scores.add(score);
      int rank = 1;

      for (int other : this.scores) {
         if (other > score) {
            ++rank;
         }
      }

      return "rank " + rank + " of " + this.scores.size();
   }

   private static String parameter(String query, String name) {
      for (String pair : query.split("&")) {
         if (pair.startsWith(name + "=")) {
            return pair.substring(name.length() + 1);
         }
      }

      throw new IllegalArgumentException("no " + name);
   }

   private static String unchain(String hex) {
      if (!hex.startsWith("0x") || hex.length() % 2 != 0) {
         throw new IllegalArgumentException(hex);
      }

      char[] chars = new char[hex.length() / 2 - 1];
      int key = chars.length & 0xff;

      for (int i = 0; i < chars.length; ++i) {
         chars[i] = (char)(Integer.parseInt(hex.substring(2 * i + 2, 2 * i + 4), 16) ^ key);
         key = chars[i];
      }

      return new String(chars);
   }
}
