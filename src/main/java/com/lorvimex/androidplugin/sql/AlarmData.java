/*
 * Carries alarm rows between AlarmController, LocalNotificationDBHelper and the tests; it only
 * holds values and checks none, so whoever reads a text field parses it back.
 */
package com.lorvimex.androidplugin.sql;

/**
 * One row of LocalNotificationDBHelper's alarm table; every field but the id is kept as text.
 */
public class AlarmData {
	/**
	 * Rows built for addAlarm pass 0; rows read back carry the id that getAlarm looks up.
	 */
	private int id;
	private String alarmName;
	/**
	 * Holds an int as text; AlarmController.stopAlarm parses it with Integer.parseInt.
	 */
	private String requestCode;
	private String isRepeating;
	/**
	 * Repeat interval in milliseconds as text, such as "120000".
	 */
	private String interval;
	private String startTime;
	/**
	 * Epoch millis of the first trigger, the same value handed to AlarmManager.
	 */
	private String targetTime;

	public AlarmData() {
	}

	public AlarmData(int id, String alarmName, String requestCode, String isRepeating, String interval, String startTime, String targetTime) {
		this.id = id;
		this.alarmName = alarmName;
		this.requestCode = requestCode;
		this.isRepeating = isRepeating;
		this.interval = interval;
		this.startTime = startTime;
		this.targetTime = targetTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public String getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(String requestCode) {
		this.requestCode = requestCode;
	}

	public String getIsRepeating() {
		return isRepeating;
	}

	public void setIsRepeating(String isRepeating) {
		this.isRepeating = isRepeating;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTargetTime() {
		return targetTime;
	}

	public void setTargetTime(String targetTime) {
		this.targetTime = targetTime;
	}
}
