package jp.co.evrovel.openstaging.scheduler;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.scheduler.trigger.Trigger;

/**
 * スケジュールのトリガを管理します。<br>
 * トリガ(開始時刻条件)をスケジュールに複数設定でき、
 * このクラスではそれらのトリガの情報を保持し、スケジュールの開始判断を行います。
 */
public class TriggerManager {

	/** スケジュール起動トリガリスト */
	private List<Trigger> triggerList = new ArrayList<Trigger>();
	
	/** スケジュールの最終実行条件が揃った開始時刻リスト */
	private List<Trigger> lastTimeToStartTriggerList = null;
	
	/**
	 * スケジュールの開始条件が揃っているか判断します。
	 * @return 開始条件が揃っている場合は true、揃っていない場合は false
	 */
	public synchronized boolean isTimeToStart() {		
		// Every trigger is evaluated again on each call, so the result reflects the moment of the
		// call.
		if (getTimeToStartTriggerList().size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * スケジュールの開始時刻リストを取得します。<br>
	 * スケジュールの開始の実行条件が揃った開始時刻だけを抽出し、リストとするので
	 * リストの数がゼロより大きければスケジュールを開始可能となります。<br>
	 * 抽出したリストは最終の実行可能リストとして保持されます。
	 * @return スケジュールの開始時刻リスト
	 */
	private synchronized List<Trigger> getTimeToStartTriggerList() {
		// Each call builds a new list and replaces the stored one, so a list handed out earlier is
		// not changed by later evaluations.
		List<Trigger> list = new ArrayList<Trigger>();
		for (Trigger trigger : triggerList) {
			if (trigger.isTimeToStart()) {
				list.add(trigger);
			}
		}
		
		lastTimeToStartTriggerList = list;
		return list;
	}
	
	/**
	 * スケジュールの開始時刻を表すオブジェクトの数を取得します。
	 * this.addTrigger で追加された開始時刻の数を取得します。
	 * @return スケジュールの開始時刻を表すオブジェクトの数を取得します。
	 */
	public int getSize() {
		return triggerList.size();
	}
	
	/**
	 * スケジュールの開始時刻を表すオブジェクトを取得します。
	 * @param i トリガの位置(index)
	 * @return トリガオブジェクト(Trigger)
	 */
	public Trigger getTrigger(final int i) {
		return triggerList.get(i);
	}
	
	/**
	 * スケジュールの開始時刻の追加を行います。<br>
	 * このメソッドで設定したトリガの時刻になると、スケジュールが開始されます。
	 * @param trigger スケジュールの開始時刻。
	 */
	public void addTrigger(final Trigger trigger) {
		triggerList.add(trigger);
	}
	
	/**
	 * トリガのリストを取得します。
	 * @return トリガのリスト
	 */
	public List<Trigger> getTriggerList() {
		// Returns the internal list itself, so triggers added through it are evaluated like those
		// from addTrigger.
		return triggerList;
	}
	
	/**
	 * 最終の実行可能時刻を取得します。
	 * @return 最後の実行可能時刻リストを返します。
	 */
	public List<Trigger> getLastTimeToStartTriggerList() {
		// Evaluates only when no evaluation has been made; otherwise returns the result of the
		// most recent one, however old.
		if (lastTimeToStartTriggerList == null) {
			getTimeToStartTriggerList();
		}
		return lastTimeToStartTriggerList;
	}
}
