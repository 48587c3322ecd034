/*
 * Sends the schedule result as a plain-text mail through the SMTP host and port taken from the
 * settings, using the sender and the address lists set beforehand. The subject carries the
 * schedule name, the ID and whether an exception ended the run, and the body is
 * ScheduleResult.toString().
 */
package jp.co.evrovel.openstaging.scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import jp.co.evrovel.openstaging.common.Messages;

/**
 * スケジュールの実行結果をメールで送信します（スケジュール定義の Mail 要素）。<br>
 * SMTP サーバは設定 Mail.SMTP.Host / Mail.SMTP.Port で指定します。
 */
public class MailManager {

	/** 実行フラグ */
	private boolean execute = false;
	/** 送信元 */
	private String from = null;
	/** 宛先 */
	private List<String> toList = new ArrayList<String>();
	/** CC */
	private List<String> ccList = new ArrayList<String>();
	/** BCC */
	private List<String> bccList = new ArrayList<String>();
	/** 返信先 */
	private List<String> replyToList = new ArrayList<String>();

	public void setExecute(final boolean execute) {
		this.execute = execute;
	}

	public void setFrom(final String from) {
		this.from = from;
	}

	public void setToList(final List<String> toList) {
		this.toList = toList;
	}

	public void setCcList(final List<String> ccList) {
		this.ccList = ccList;
	}

	public void setBccList(final List<String> bccList) {
		this.bccList = bccList;
	}

	public void setReplyToList(final List<String> replyToList) {
		this.replyToList = replyToList;
	}

	/**
	 * 実行フラグが true の場合、スケジュールの実行結果をメールで送信します。送信の失敗はログに出力し、例外はスローしません。
	 * @param result スケジュール実行結果
	 * @param logManager ログマネージャ
	 */
	public void sendMail(final ScheduleResult result, final LogManager logManager) {
		if (!execute) {
			return;
		}
		try {
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", Messages.getString("Mail.SMTP.Host"));
			props.setProperty("mail.smtp.port", Messages.getString("Mail.SMTP.Port"));
			// A new Session is built from these two properties on each call.
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, toAddresses(toList));
			message.setRecipients(Message.RecipientType.CC, toAddresses(ccList));
			message.setRecipients(Message.RecipientType.BCC, toAddresses(bccList));
			message.setReplyTo(toAddresses(replyToList));
			message.setSubject(new StringBuilder("スケジュール \"").append(result.getScheduleName()).append("\" (ID: ")
					.append(result.getScheduleId()).append(") ")
					.append(result.getException() == null ? "正常終了" : "異常終了").toString(), "UTF-8");
			// Both the subject and the body are encoded as UTF-8, whatever the log charset is.
			message.setText(result.toString(), "UTF-8");
			message.setSentDate(new Date());
			Transport.send(message);
			logManager.info("実行結果のメール送信完了");
		} catch (Exception e) {
			// Catching Exception also covers malformed addresses and a null entry in an address
			// list, so a mail problem never stops the schedule.
			logManager.error("実行結果のメール送信で例外発生", e);
		}
	}

	/**
	 * メールアドレスの文字列のリストをアドレスの配列に変換します。空の要素は除きます。
	 */
	private static InternetAddress[] toAddresses(final List<String> list) throws Exception {
		List<InternetAddress> addresses = new ArrayList<InternetAddress>();
		for (String address : list) {
			// Only empty strings are skipped; any other string is parsed by InternetAddress and
			// may throw AddressException.
			if (address.length() > 0) {
				addresses.add(new InternetAddress(address));
			}
		}
		return addresses.toArray(new InternetAddress[0]);
	}
}
