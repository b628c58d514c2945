/*
 * Sends one text message to the given receiver through the wireless messaging API, returning true
 * once the send call returns and false if any step throws.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	public static boolean sendSms(String strReceiver, String body) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + strReceiver);
			TextMessage mTextMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			mTextMsg.setPayloadText(body);
			conn.send(mTextMsg);
		} catch (Exception e) {
			return false;
		}finally {
			// The connection is still null if opening it threw, so there is nothing to close.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}
}
