/*
 * Turns one Trigger element of a schedule definition into a trigger object. The type attribute
 * picks the class, the other attributes fill in its time or file settings, and the processing
 * lists from both container elements are attached to every kind of trigger. All attribute reads go
 * through getAttribute, so a missing required attribute, a non-numeric number or an unknown enum
 * name stops parsing with an exception.
 */
package jp.co.evrovel.openstaging.scheduler.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.trigger.DailyRepeatTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.DayOfWeekEnum;
import jp.co.evrovel.openstaging.scheduler.trigger.FileExistenceTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.FixedDateTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.MonthlyRepeatTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.OverDateModeEnum;
import jp.co.evrovel.openstaging.scheduler.trigger.Trigger;
import jp.co.evrovel.openstaging.scheduler.trigger.WeeklyRepeatTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.YearlyRepeatTrigger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * スケジュール定義の Trigger 要素を解析し、トリガのインスタンスを組み立てる Factory.<br>
 * type 属性（FixedDate, DailyRepeat, WeeklyRepeat, MonthlyRepeat, YearlyRepeat, FileExistence）でトリガを選び、
 * 子要素 BeforeProcessings / AfterProcessings の Processing 要素を前処理・後処理とします。
 */
public class TriggerFactory {

	private static final String BEFORE_PROCESSINGS = "BeforeProcessings";
	private static final String AFTER_PROCESSINGS = "AfterProcessings";

	/**
	 * トリガ要素を解析し、トリガを生成します。
	 * @param triggerElement Trigger 要素
	 * @return トリガ
	 * @throws Exception スケジュール定義の解析に失敗した場合
	 */
	public static Trigger createTrigger(final Node triggerElement) throws Exception {
		// The processing lists are built before the type is checked, so a bad Processing element
		// fails even when the type is unknown.
		List<AdditionalProcessing> beforeList = createProcessingList(triggerElement, BEFORE_PROCESSINGS);
		List<AdditionalProcessing> afterList = createProcessingList(triggerElement, AFTER_PROCESSINGS);
		// type is required: a missing attribute throws here, and an unmatched value falls through
		// to the exception at the end.
		String type = getAttribute(triggerElement, "type", null);
		if ("FixedDate".equals(type)) {
			// All five values are required. date goes through getDate, so the end-of-month marker
			// arrives as 31, and overDateMode defaults to ADVANCE.
			FixedDateTrigger trigger = new FixedDateTrigger(getInt(triggerElement, "year"), getInt(triggerElement, "month"),
					getDate(triggerElement), getInt(triggerElement, "hourOfDay"), getInt(triggerElement, "minute"));
			trigger.setOverDateMode(getOverDateMode(triggerElement));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		} else if ("DailyRepeat".equals(type)) {
			DailyRepeatTrigger trigger = new DailyRepeatTrigger(getInt(triggerElement, "hourOfDay"), getInt(triggerElement, "minute"));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		} else if ("WeeklyRepeat".equals(type)) {
			WeeklyRepeatTrigger trigger = new WeeklyRepeatTrigger();
			// dayOfWeek is a comma-separated list of DayOfWeekEnum constant names, each of which
			// is trimmed; an unknown name makes valueOf throw IllegalArgumentException.
			for (String day : StringUtil.splitString(getAttribute(triggerElement, "dayOfWeek", null), ",")) {
				trigger.addDayOfWeek(DayOfWeekEnum.valueOf(day.trim()));
			}
			trigger.setHourOfDay(getInt(triggerElement, "hourOfDay"));
			trigger.setMinute(getInt(triggerElement, "minute"));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		} else if ("MonthlyRepeat".equals(type)) {
			MonthlyRepeatTrigger trigger = new MonthlyRepeatTrigger();
			trigger.setDate(getDate(triggerElement));
			trigger.setHourOfDay(getInt(triggerElement, "hourOfDay"));
			trigger.setMinute(getInt(triggerElement, "minute"));
			trigger.setOverDateMode(getOverDateMode(triggerElement));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		} else if ("YearlyRepeat".equals(type)) {
			YearlyRepeatTrigger trigger = new YearlyRepeatTrigger();
			trigger.setMonth(getInt(triggerElement, "month"));
			trigger.setDate(getDate(triggerElement));
			trigger.setHourOfDay(getInt(triggerElement, "hourOfDay"));
			trigger.setMinute(getInt(triggerElement, "minute"));
			trigger.setOverDateMode(getOverDateMode(triggerElement));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		} else if ("FileExistence".equals(type)) {
			FileExistenceTrigger trigger = new FileExistenceTrigger();
			trigger.setFilePath(getAttribute(triggerElement, "filePath", null));
			// onExisting defaults to true; any value other than true in some letter case, such as
			// yes, gives false.
			trigger.setOnExisting(Boolean.parseBoolean(getAttribute(triggerElement, "onExisting", "true")));
			trigger.setBeforeProcessingList(beforeList);
			trigger.setAfterProcessingList(afterList);
			return trigger;
		}
		// This is also reached for a known type written in a different letter case, because the
		// comparisons above are case-sensitive.
		throw new ParsingScheduleException("不明なトリガタイプ: " + type);
	}

	/**
	 * 属性値を取得します。
	 * @param element 要素
	 * @param name 属性名
	 * @param defaultValue 属性がない場合の値（null なら必須）
	 * @return 前後の空白を除いた属性値
	 */
	private static String getAttribute(final Node element, final String name, final String defaultValue) throws ParsingScheduleException {
		// Assumes an element node, because getAttributes() returns null for other kinds of node.
		Node attr = element.getAttributes().getNamedItem(name);
		if (attr != null) {
			// A present attribute is used even when it is empty after trimming; the default
			// applies only when the attribute is missing.
			return attr.getNodeValue().trim();
		}
		if (defaultValue == null) {
			throw new ParsingScheduleException("トリガの属性 " + name + " がありません。");
		}
		return defaultValue;
	}

	private static int getInt(final Node element, final String name) throws ParsingScheduleException {
		// Non-numeric text, including an empty attribute, throws NumberFormatException rather than
		// ParsingScheduleException.
		return Integer.parseInt(getAttribute(element, name, null));
	}

	/**
	 * date 属性を取得します。月の末日（{@link Constants#END_OF_THE_MONTH}）は 31 日として扱います。
	 */
	private static int getDate(final Node element) throws ParsingScheduleException {
		int date = getInt(element, "date");
		// Only the end-of-month constant is remapped, to 31; every other value passes through
		// unchanged, with no range check.
		return date == Constants.END_OF_THE_MONTH ? 31 : date;
	}

	private static OverDateModeEnum getOverDateMode(final Node element) throws ParsingScheduleException {
		// The trimmed value must match an OverDateModeEnum constant name exactly.
		return OverDateModeEnum.valueOf(getAttribute(element, "overDateMode", OverDateModeEnum.ADVANCE.name()));
	}

	/**
	 * トリガ要素の子要素 containerName の Processing 要素から付加的処理のリストを生成します。
	 */
	private static List<AdditionalProcessing> createProcessingList(final Node triggerElement, final String containerName) throws Exception {
		List<AdditionalProcessing> list = new ArrayList<AdditionalProcessing>();
		NodeList children = triggerElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node container = children.item(i);
			// Only direct children with exactly this element name count; if there are several such
			// containers, all of them are read in document order.
			if (container.getNodeType() == Node.ELEMENT_NODE && containerName.equals(container.getNodeName())) {
				NodeList processings = container.getChildNodes();
				for (int j = 0; j < processings.getLength(); j++) {
					// Text and comment nodes between the Processing elements, such as whitespace,
					// are skipped, and each element child is handed to AdditionalProcessingFactory
					// whatever its name.
					if (processings.item(j).getNodeType() == Node.ELEMENT_NODE) {
						list.add(AdditionalProcessingFactory.createAdditionalProcessing(processings.item(j)));
					}
				}
			}
		}
		return list;
	}
}
