/*
 * Submits the high-score table, state 9 from menu item 4, over HTTP, with the JVM's proxy settings
 * pointed at a local port. A ScoreServer there receives one request for each entry; a closed port
 * makes the game show FAILURE; a port that accepts but never answers must not keep fire from going
 * back to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SubmitTest {
   @Test
   public void submitSendsEveryEntryAndShowsTheServersReply() throws IOException {
      // Port 0 lets the system pick a free port.
      ScoreServer standIn = new ScoreServer(0);
      try {
         // The last entry sent, 1000, is beaten by the four others already held, which gives rank
         // 5 of 5.
         assertEquals("SUCCESS rank 5 of 5", submitThrough(standIn.server.getAddress().getPort()));
         assertEquals(Arrays.asList("player", "player", "player", "player", "player"), standIn.names);
         assertEquals(Arrays.asList(20000, 15000, 10000, 5000, 1000), standIn.scores);
      } finally {
         standIn.server.stop(0);
      }
   }

   @Test
   public void submitWithNothingListeningShowsFailure() throws IOException {
      // Opening and then closing the socket leaves a port with nothing listening.
      ServerSocket socket = new ServerSocket(0);
      socket.close();
      assertEquals("FAILURE", submitThrough(socket.getLocalPort()));
   }

   @Test
   public void whileTheServerHasNotAnsweredFireStillGoesBackToTheMenu() throws IOException {
      ServerSocket socket = new ServerSocket(0);
      socket.setSoTimeout(15000);
      toTable(socket.getLocalPort());
      Phone.press("SOFT2");
      // The connection is accepted and held without a reply while fire is pressed.
      try (Socket held = socket.accept()) {
         Phone.press("SELECT");
         Phone.waitFor(() -> Phone.state() == 3);
      } finally {
         socket.close();
      }

      // Once the socket closes, the failed request still ends in an alert.
      Phone.waitFor(() -> Phone.current() instanceof Alert);
   }

   // Opens the high-score table with the proxy at the port.
   private static void toTable(int port) {
      // The game's HTTP requests go to this proxy, so they reach the local port whatever host they
      // name.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(port));
      Phone.toMenu(false);
      Phone.pick(4);
      Phone.waitFor(() -> Phone.state() == 9);
   }

   // Submits the high-score table with the proxy at the port; answers the alert's text.
   private static String submitThrough(int port) {
      toTable(port);
      Phone.press("SOFT2");
      Phone.waitFor(() -> Phone.current() instanceof Alert);
      String text = ((Alert)Phone.current()).getString();
      // The alert times out back to the canvas, still on the table.
      Phone.waitFor(() -> Phone.current() == Phone.get("canvas") && Phone.state() == 9);
      return text;
   }
}
