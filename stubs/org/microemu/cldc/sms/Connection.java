// Stand-in for the SMS centre, which a phone emulator has not got: MicroEmulator's
// Connector.open("sms://<number>") loads this class. A number is '+' and digits, or digits, with an
// optional ":port"; any other address is refused. Each text sent is delivered by printing one line
// that names the number and the text.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
  private String number;

  public javax.microedition.io.Connection open(String name) throws IOException
  {
    String address = name.substring(name.indexOf("://") + 3);
    if (address.indexOf(':') >= 0) address = address.substring(0, address.indexOf(':'));
    int digits = address.startsWith("+") ? 1 : 0;
    if (digits == address.length()) throw new ConnectionNotFoundException("no number in " + name);
    for (int i = digits; i < address.length(); i++) {
      if (!Character.isDigit(address.charAt(i))) throw new ConnectionNotFoundException("not a number: " + address);
    }
    Connection conn = new Connection();
    conn.number = address;
    return conn;
  }

  public Message newMessage(String type)
  {
    if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
    return new Text();
  }

  public void send(Message msg) throws IOException
  {
    if (number == null) throw new IOException("connection closed");
    System.out.println("SMS to " + number + ": " + ((Text) msg).payload);
  }

  public void close()
  {
    number = null;
  }

  private static final class Text implements TextMessage
  {
    String payload;

    public void setPayloadText(String data)
    {
      payload = data;
    }
  }
}
