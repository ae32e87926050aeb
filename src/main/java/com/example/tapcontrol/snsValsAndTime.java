package com.example.tapcontrol;

/**
 * Pairs one set of sensor values with the time they were taken.
 */
public class snsValsAndTime {
	public float[] snsEvent;
	public long time;

	public snsValsAndTime(float[] _snsVals, long _time) {
		snsEvent = _snsVals;
		time = _time;
	}

}
